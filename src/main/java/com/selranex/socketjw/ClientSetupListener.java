package com.selranex.socketjw;

final class ClientSetupListener implements ClientListener {
	ClientSetupListener(BrowserCommandHandler server)
	{
	}
	public final void sendClientSetup(ClientSession newSession) {
		if (newSession instanceof PollingSession) {
			System.out.println("\r\nPOLLING CLIENT");
			newSession.sendScript(BrowserCommandHandler.scriptPrefix+"W.allow_rdp(true);W.connectrdp(2);", false);
		}
		else
		{
			System.out.println("\r\nWEBSOCKET CLIENT");
			newSession.sendScript(BrowserCommandHandler.scriptPrefix+"W.allow_rdp(true);W.connectrdp(1);", false);
		}
	}
	public final void startCleanup(ClientSession session)
	{
		try {
			new Thread(new ClientCleanupTask(session)).start();
		}catch (Throwable ignore) {}
	}
}
