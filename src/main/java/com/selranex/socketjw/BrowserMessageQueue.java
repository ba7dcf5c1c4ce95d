package com.selranex.socketjw;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.dramerio.vpn.Vnc;

import solvotix.tsweb.juergenwagner.DesktopInput;
import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.RemoteCanvasSession;

// The messages of a browser session, handled in their order on the handler's pool:
// the connect command starts the desktop, the input goes to the session's keyboard input.
final class BrowserMessageQueue implements Runnable {
	private BaseClient owner;
	private final Queue<String> messages = new ConcurrentLinkedQueue<String>();
	private boolean running = false;
	private boolean connecting = false;

	BrowserMessageQueue(BaseClient owner) {
		this.owner = owner;
	}

	final void send(String message) {
		messages.add(message);
		synchronized (this) {
			if (running || owner == null)
				return;
			running = true;
		}
		BrowserCommandHandler.executor.execute(this);
	}

	@Override
	public final void run() {
		while (true) {
			String message;
			synchronized (this) {
				message = messages.poll();
				if (message == null || owner == null) {
					running = false;
					return;
				}
			}
			try {
				handle(owner, message);
			} catch (Exception e) {
				System.out.println("Browser message failed: " + e.getMessage());
			}
		}
	}

	private void handle(BaseClient session, String message) {
		String prefix = message.length() >= 3 ? message.substring(0, 3) : message;
		String body = message.substring(prefix.length());
		if (prefix.equals("a.a")) {
			if (!connecting && session.getOutput() == null) {
				connecting = true;
				session.setDesktopStarted(true);
				new Thread(new SessionTask(session, body.split("\t"), "")).start();
			}
			return;
		}
		// native mode: n.n<count>, the page drew count of the frames it was sent
		if (prefix.equals("n.n")) {
			if (session.getOutput() instanceof Rdesktop
					&& ((Rdesktop) session.getOutput()).state.canvas instanceof RemoteCanvasSession)
				((RemoteCanvasSession) ((Rdesktop) session.getOutput()).state.canvas).releaseFrames(Integer.parseInt(body));
			return;
		}
		if (prefix.equals("c.c")) {
			if (session.getOutput() instanceof Vnc)
				((Vnc) session.getOutput()).sendClipboard(body);
			return;
		}
		if (!(session.getDesktopInput() instanceof DesktopInput))
			return;
		DesktopInput input = (DesktopInput) session.getDesktopInput();
		if (prefix.equals("!.!")) {
			input.keyDown(message);
		} else if (prefix.equals(":.:")) {
			input.keyUp(message);
		} else if (prefix.equals("k.k")) {
			input.typeCharacter(message);
		} else if (prefix.equals("m.m") || prefix.equals("w.w")) {
			String[] values = body.split(",");
			if (prefix.equals("m.m"))
				input.pointer(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
			else
				input.wheel(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
		}
	}

	// a new long poll waits: answer it with what is queued, or let the desktop send more
	final void accept(PollingSession session) {
		session.drain(false, false);
	}

	final void close() {
		this.owner = null;
		this.messages.clear();
	}

	final void release() {
		close();
	}
}
