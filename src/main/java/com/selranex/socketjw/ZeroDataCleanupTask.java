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
            for (ChannelSession session : NSIOServer.channelSessions.values())
            {
                try
                {
                    if (session.lastActivity == 0L) {
                        removeIfZero(session);
                    }
                    else if (System.currentTimeMillis() - session.lastActivity > 20000L)
                    {
                        removeIfZero(session);
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }

        if (!NSIOServer.channelFactories.isEmpty())
        {
            for (TargetChannelFactory factory : NSIOServer.channelFactories.values())
                try
                {
                    factory.cleanup();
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

                SslHandler ssl = chan.getPipeline().get(SslHandler.class);

                if (ssl != null) {
                    info = "SSL ";
                }

                if (chan.isOpen())
                {
                    Object handler = chan.getPipeline().get(ChannelSession.class);

                    if (handler != null)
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
                Enumeration<Channel> channels = NSIOServer.channelSessions.keys();
                do {
                    if (!channels.hasMoreElements()) {
                        return;
                    }
                    chan = channels.nextElement();
                } while (!NSIOServer.channelSessions.remove(chan, session) || chan == null);

                info = "";

                SslHandler ssl = chan.getPipeline().get(SslHandler.class);

                if (ssl != null) {
                    info = "SSL ";
                }

                if (chan.isOpen())
                {
                    Object handler = chan.getPipeline().get(ChannelSession.class);

                    if (handler != null)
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
        catch (Exception e)
        {
            System.out.println("Error in removeMe: " + e.getMessage());
        }
    }
}
