/*
 * Runs a delayed flush of a connector's buffered data on NSIOServer.executor once requests stop
 * arriving. Each requestFlush restarts a countdown of 10 and either wakes the worker or starts it.
 * run wakes at least every 500 ms and decrements the countdown; on the wake after it reaches 0 it
 * calls ProxyConnector.flushBufferedFor and exits. A worker with nothing pending quits after about
 * ten idle wake-ups, and stop ends it at its next wake.
 */
package com.selranex.socketjw;

public final class FlushScheduler implements Runnable
{
	private ProxyConnector owner;
	/**
	 * -1 means no flush is pending.
	 */
	private volatile int countdown = -1;
	private volatile int idleCount = 0;
	private volatile boolean waiting = false;
	private volatile boolean running = false;
	private Object lock = new Object();
	
	public FlushScheduler(ProxyConnector owner)
	{
		this.owner = owner;
	}
	
	public final void requestFlush()
	{
		int previous;
		
		previous = this.countdown;
		countdown = 10;
		
		if (waiting)
		{
			// A notify is needed only for a worker that was idle; a countdown already in progress
			// is just restarted.
			if (previous == -1) synchronized (lock)
			{
				lock.notify();
			}
		}
		else synchronized (this)
		{
			// decided under the lock that a worker holds when it quits
			if (!running)
			{
				running = true;
				NSIOServer.executor.execute(owner.flushScheduler);
			}
		}
	}
	
	public final void reset()
	{
		synchronized (this)
		{
			idleCount = 0;
			countdown = -1;
		}
	}
	
	public final void stop()
	{
		synchronized (this)
		{
			running = false;
			countdown = -1;
			idleCount = -10;
		}
		
		if (waiting) synchronized (lock)
		{
			lock.notify();
		}
	}

	@Override
	public final void run() 
	{
		running = true;
	
		while (running)
		{
			synchronized (lock)
			{
				try
				{
					waiting = true;
					lock.wait(500);
				}
				catch (Exception e) {}
				waiting = false;
			}
			
			if (countdown >= 0)
			{
				synchronized (this)
				{
					idleCount = 0;
					if (countdown >= 0)
					{
						if (countdown == 0)
						{
							countdown = -1;
							if (running)
							{
								ProxyConnector.flushBufferedFor(owner, this, owner.backendHandler);
								running = false;
								return;
							}
						}
						else countdown--;
					}
				}
			}
			else 
			{
				// quit after about ten idle wake-ups
				synchronized (this)
				{
					if (idleCount >= -9)
					{
						idleCount--;
					}
					else if (countdown < 0)
					{
						idleCount = 0;
						running = false;
						return;
					}
				}
			}
		}
	}

}
