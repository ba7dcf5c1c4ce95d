package com.selranex.socketjw;

import java.util.TimerTask;

public final class PollingTimeoutTask extends TimerTask {
    private BrowserCommandHandler server;

    public PollingTimeoutTask(BrowserCommandHandler server)
    {
        this.server = server;
    }

    @Override
    public final void run() {
        // the timer's thread, not the one that made the task
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (this.server.pollingSessions.isEmpty()) {
            return;
        }

        for (PollingSession client : this.server.pollingSessions.values()) {
            try
            {
                if (client.getTimeoutCount() > 12)
                {
                    System.out.println(">>>FORCED DISCONNECT OF POLLING CLIENT BY TIMEOUT: " + client);

                    this.server.removePollingSession(client);
                }
                else {
                    client.tick();
                }

                client.incrementTimeout();
            }
            catch (Exception e1)
            {
                System.out.println("Polling client tick failed: " + e1);
            }
        }
    }
}
