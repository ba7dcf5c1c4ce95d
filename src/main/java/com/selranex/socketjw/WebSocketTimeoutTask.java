package com.selranex.socketjw;

import java.util.TimerTask;

public final class WebSocketTimeoutTask extends TimerTask {
    private BrowserCommandHandler server;

    public WebSocketTimeoutTask(BrowserCommandHandler server)
    {
        this.server = server;
    }

    @Override
    public final void run() {
        // the timer's thread, not the one that made the task
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (this.server.webSocketPeers.isEmpty()) {
            return;
        }

        for (WebSocketPeer client : this.server.webSocketPeers.values()) {
            try
            {
                if (client.getTimeoutCount() > 12)
                {
                    System.out.println(">>>FORCED DISCONNECT OF WEBSOCKET CLIENT BY TIMEOUT: " + client);

                    this.server.removeWebSocketPeer(client);
                }
                else {

                    try
                    {
                        if (client.output != null)
                            client.sendText("W.dummy();", false);
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                client.incrementTimeout();
            }
            catch (Exception e1)
            {
            }
        }
    }
}
