package org.jboss.netty.example.http.file;

import java.util.Timer;
import java.util.TimerTask;

abstract class ScheduledTransfer {
	Timer timer = null;
	TimerTask task = null;
	volatile boolean active = false;
	Object lock = new Object();

	abstract void reset();

	abstract void update(int written, int delta);
}
