package org.jboss.netty.example.http.file;

import java.util.Timer;
import java.util.TimerTask;

abstract class ScheduledTransfer {
	Timer timer = null;
	TimerTask task = null;
	volatile boolean stalled = false;
	Object lock = new Object();

	abstract void reset();

	abstract void resume(int written, int delta);
}
