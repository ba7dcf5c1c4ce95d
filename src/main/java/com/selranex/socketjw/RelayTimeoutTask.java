package com.selranex.socketjw;

import java.util.TimerTask;

public final class RelayTimeoutTask extends TimerTask {
    private BrowserCommandHandler server;

    public RelayTimeoutTask(BrowserCommandHandler server)
    {
        this.server = server;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // the relay over XHR: a waiting poll gets W.dummy();, a session without polls goes after 12 ticks
        for (RelayPollingSession session : this.server.relayPollingSessions.values()) {
            try
            {
                if (session.getTimeoutCount() > 12)
                {
                    System.out.println(">>>FORCED DISCONNECT OF XHR RELAY CLIENT BY TIMEOUT: " + session);

                    session.releaseResources();
                    session.close();
                }
                else if (session.hasWaitingPoll())
                {
                    session.sendText("W.dummy();", false);
                }

                session.incrementTimeout();
            }
            catch (Exception e1)
            {
            }
        }

        if (this.server.relayPeers.isEmpty()) {
            return;
        }

        for (RelayPeer client : this.server.relayPeers.values()) {
            try
            {
                if (client.getTimeoutCount() > 12)
                {
                    System.out.println(">>>FORCED DISCONNECT OF WEBSOCKET CLIENT BY TIMEOUT: " + client);

                    this.server.removeRelayPeer(client);
                }
                else if (client.responding)
                {
                    if (client.context.getChannel().isOpen())
                    {

                        try
                        {
                            client.sendText("W.dummy();", false);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    else
                    {
                        client.responding = false;
                        ChannelUtil.closeChannel(client.outboundChannel, false, client.outboundLock);
                        ChannelUtil.closeChannel(client.context.getChannel(), false, client.outboundLock);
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
