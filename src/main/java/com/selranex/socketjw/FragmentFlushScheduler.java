package com.selranex.socketjw;

// holds a 1-byte TLS fragment of ProxyHandler for about 5 s, then writes it to the upstream channel
final class FragmentFlushScheduler implements Runnable {
	private ProxyHandler owner;
	private volatile int countdown = -1;
	private volatile int idleCount = 0;
	private volatile boolean waiting = false;
	private volatile boolean running = false;
	private Object lock = new Object();

	FragmentFlushScheduler(ProxyHandler owner) {
		this.owner = owner;
	}

	final void schedule() {
		int previous = this.countdown;
		countdown = 10;
		if (waiting) {
			if (previous == -1) synchronized (lock) {
				lock.notify();
			}
		} else if (!running) {
			synchronized (this) {
				running = true;
			}
			NSIOServer.executor.execute(this);
		}
	}

	final void cancel() {
		synchronized (this) {
			idleCount = 0;
			countdown = -1;
		}
	}

	final void stop() {
		synchronized (this) {
			running = false;
			countdown = -1;
			idleCount = -10;
		}
		if (waiting) synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public final void run() {
		running = true;
		while (running) {
			synchronized (lock) {
				try {
					waiting = true;
					lock.wait(500);
				} catch (Exception e) {}
				waiting = false;
			}
			if (countdown >= 0) {
				synchronized (this) {
					idleCount = 0;
					if (countdown >= 0) {
						if (countdown == 0) {
							countdown = -1;
							if (running) {
								ProxyHandler.flushPending(owner);
								running = false;
								return;
							}
						} else countdown--;
					}
				}
			} else {
				// quit after about ten idle wake-ups
				synchronized (this) {
					if (idleCount >= -9) {
						idleCount--;
					} else {
						idleCount = 0;
						running = false;
						return;
					}
				}
			}
		}
	}
}
