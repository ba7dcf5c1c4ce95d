package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

public abstract class BaseClient implements ClientSession {

    public String sessionId;
    public String lastResponse = "";
    public Channel channel;
    public ChannelHandlerContext context;
    public volatile boolean connected;
    public ClientOutput output;
    private KeyboardInput keyboard;
    public boolean writing;
    public BrowserMessageQueue messageQueue;
    private volatile long lastPauseTime;
    private volatile boolean paused;
    private volatile boolean reconnect;
    private BrowserCommandHandler server;
    private String channelKey;
    private String label;
    private volatile boolean active;
    private boolean desktopStarted;
    private boolean aborted;
    private volatile boolean connecting;
    private volatile boolean closing;
    public int maxXhr;
    private volatile int timeoutCount;
    private volatile int pendingRequests;
    private Object lock;
    private volatile boolean disposed;

    public final void dispose()
    {
        this.disposed = true;
    }

    public final boolean isDisposed()
    {
        return this.disposed;
    }

    public final void setMaxXhr(int maxXhr)
    {
        System.out.println("XHR max: " + maxXhr);
        this.maxXhr = maxXhr;
    }

    public final boolean isAborted()
    {
        return this.aborted;
    }

    public final void setAborted(boolean aborted)
    {
        this.aborted = aborted;
    }

    public final void setConnecting(boolean connecting)
    {
        this.connecting = connecting;
    }

    public final boolean isDesktopStarted()
    {
        synchronized (this.lock)
        {
            return this.desktopStarted;
        }
    }

    public final void setDesktopStarted(boolean started)
    {
        synchronized (this.lock)
        {
            this.desktopStarted = started;
        }
    }

    public final String getId()
    {
        return this.sessionId;
    }

    public final String getLabel()
    {
        return this.label;
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final BrowserCommandHandler getCommandHandler()
    {
        return this.server;
    }

    public final void resetTimeouts()
    {
        this.timeoutCount = 0;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void incrementTimeout()
    {
        this.timeoutCount += 1;

        if (this.keyboard != null)
            this.keyboard.tick();
    }

    public final int getTimeoutCount()
    {
        return this.timeoutCount;
    }

    public void sendMessage(String message)
    {
        try
        {
            this.messageQueue.send(message);
        }
        catch (Exception e)
        {
        }
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public final void disconnect() {
        this.connected = false;

        if (this.messageQueue != null) {
            this.messageQueue.close();
            this.messageQueue = null;
        }
    }

    public final KeyboardInput getDesktopInput()
    {
        return this.keyboard;
    }

    public final void setDesktopInput(KeyboardInput keyboard)
    {
        this.keyboard = keyboard;
    }

    public final void clearOutput()
    {
        this.output = null;
    }

    public final ClientOutput getOutput()
    {
        return this.output;
    }

    public final void setOutput(ClientOutput out)
    {
        this.output = out;
    }

    public BaseClient(ChannelHandlerContext context, String channelKey, BrowserCommandHandler server) {
        this.sessionId = "";
        this.lastPauseTime = -1L;
        this.paused = false;
        this.reconnect = true;
        this.lock = new Object();
        this.channel = null;
        this.connecting = false;
        this.closing = false;
        this.timeoutCount = 0;
        this.pendingRequests = 0;
        this.connected = false;
        this.output = null;
        this.keyboard = null;
        this.writing = false;
        this.messageQueue = null;
        this.label = "";
        this.active = false;
        this.desktopStarted = false;
        this.aborted = false;
        this.maxXhr = 20000;
        this.disposed = false;
        this.context = context;
        this.channelKey = channelKey;
        this.connected = true;
        this.server = server;

        this.lastPauseTime = System.currentTimeMillis();
    }

    public final boolean shouldReconnect()
    {
        return this.reconnect;
    }

    public final void setReconnect(boolean value)
    {
        this.reconnect = value;
    }

    public final void sendScript(String data, boolean addToQueue)
    {
        this.pendingRequests = 0;

        sendText(data, addToQueue);
    }

    public final void sendBatch(Object[] frames, int[] framelens, int overallstringlen, String type, boolean addToQueue)
    {
        this.pendingRequests = 0;

        sendFrames(frames, framelens, overallstringlen, type, addToQueue);
    }

    public final ChannelBuffer wrapFrame(byte[] data, String contentType)
    {
        return encodeFrames(data, contentType);
    }

    public final ChannelFuture sendBuffer(ChannelBuffer data, boolean addToQueue)
    {
        this.pendingRequests = 0;

        return writeBuffer(data);
    }

    public final String getChannelKey()
    {
        return this.channelKey;
    }

    public final void setChannelKey(String channelKey)
    {
        this.channelKey = channelKey;
    }

    public ChannelHandlerContext getContext()
    {
        return this.context;
    }

    public boolean isRegistered()
    {
        return isDesktopStarted();
    }

    public void setPaused(boolean paused)
    {
        markPaused(paused);
    }

    public void flush()
    {
        if (this.output != null)
            this.output.flush();
    }

    public final void setContext(ChannelHandlerContext ctx)
    {
        this.channel = ctx.getChannel();

        this.context = ctx;
    }

    public final synchronized void markPaused(boolean paused)
    {
        this.paused = paused;

        if (paused)
            this.lastPauseTime = System.currentTimeMillis();
    }

    public final synchronized boolean isPaused()
    {
        return this.paused;
    }

    public final long getLastPauseTime()
    {
        return this.lastPauseTime;
    }

    public abstract void sendText(String text, boolean addToQueue);

    public abstract void sendFrames(Object[] frames, int[] frameIndexes, int frameCount, String script, boolean addToQueue);

    public abstract ChannelBuffer encodeFrames(byte[] data, String script);

    public abstract ChannelFuture writeBuffer(ChannelBuffer buffer);
}
