package com.selranex.socketjw;

import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.config.ConnectionParams;

final class ClientCleanupTask implements Runnable {
	private ClientSession client;
	ClientCleanupTask(ClientSession client) {
		this.client = client;
	}
	@Override
	public final void run() {
		if (client.getOutput() != null)
		{
			if (client.isDesktopStarted())
			{
				if (client.getOutput() instanceof Rdesktop) {
					Rdesktop rd = (Rdesktop)client.getOutput();
					ConnectionParams params = rd.state.connectionParams;
					rd.disconnect(params);
				}
				else
					client.getOutput().stop();
			}
		}
		String printJobKey;
		if ((printJobKey = BrowserCommandHandler.printJobKeys.get(client)) != null)
		{
			PrintJob job;
			if ((job = BrowserCommandHandler.printJobs.get(printJobKey)) != null) {
				job.removeSession(client);
			}
			BrowserCommandHandler.printJobKeys.remove(client);
			System.out.println("Final delete of print.");
		}
		client.setDesktopStarted(false);
		client = null;
	}
}
