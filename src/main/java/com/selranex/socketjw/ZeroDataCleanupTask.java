package com.selranex.socketjw;

import java.util.Enumeration;
import java.util.TimerTask;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.ssl.SslHandler;

public final class ZeroDataCleanupTask extends TimerTask {
    @Override
    public final void run() {

        if (!NSIOServer.channelSessions.isEmpty())
        {
            for (ChannelSession ses : NSIOServer.channelSessions.values())
            {
                try
                {
                    if (ses.lastActivity == 0L) {
                        removeIfZero(ses);
                    }
                    else if (System.currentTimeMillis() - ses.lastActivity > 20000L)
                    {
                        removeIfZero(ses);
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }

        if (!NSIOServer.domainCache.isEmpty())
        {
            for (DomainCodec dec : NSIOServer.domainCache.values())
                try
                {
                    dec.cleanup();
                }
                catch (Exception ignored)
                {
                }
        }
    }

    private static void removeIfZero(ChannelSession session)
    {
        String info;
        if (session.removed) {
            return;
        }

        synchronized (session) {
            if (session.removed) {
                return;
            }
        }

        try
        {
            Channel chan = session.channel;
            if (chan != null) {
                synchronized (session) {
                    session.removed = true;
                }

                NSIOServer.channelSessions.remove(chan);

                info = "";

                SslHandler h = chan.getPipeline().get(SslHandler.class);

                if (h != null) {
                    info = "SSL ";
                }

                if (chan.isOpen())
                {
                    Object comm = chan.getPipeline().get(ChannelSession.class);

                    if (comm != null)
                    {
                        System.out.println(info + "Channel zero data: " + session.remoteAddress + "=" + session.localAddress);
                        try
                        {
                            chan.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            chan.disconnect();
                        } catch (Exception ignored) {
                        }
                        try {
                            chan.unbind();
                        } catch (Exception ignored) {
                        }
                    }
                }
                else {
                    System.out.println(info + "Channel unconnected zero data: " + session.remoteAddress + "=" + session.localAddress);
                }

                session.clear();

                return;
            }

            if (NSIOServer.channelSessions.containsValue(session)) {
                synchronized (session) {
                    session.removed = true;
                }

                // the first channel still mapped to this session
                Enumeration chans = NSIOServer.channelSessions.keys();
                do {
                    if (!chans.hasMoreElements()) {
                        return;
                    }
                    chan = (Channel) chans.nextElement();
                } while (!NSIOServer.channelSessions.remove(chan, session) || chan == null);

                info = "";

                SslHandler h = chan.getPipeline().get(SslHandler.class);

                if (h != null) {
                    info = "SSL ";
                }

                if (chan.isOpen())
                {
                    Object comm = chan.getPipeline().get(ChannelSession.class);

                    if (comm != null)
                    {
                        System.out.println(info + "Channel 2 zero data: " + session.remoteAddress + "=" + session.localAddress);
                        try
                        {
                            chan.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            chan.disconnect();
                        } catch (Exception ignored) {
                        }
                        try {
                            chan.unbind();
                        } catch (Exception ignored) {
                        }
                    }
                }
                else {
                    System.out.println(info + "Channel 2 unconnected zero data: " + session.remoteAddress + "=" + session.localAddress);
                }

                session.clear();
            }
        }
        catch (Exception genex)
        {
            System.out.println("Error in removeMe: " + genex.getMessage());
        }
    }
}
