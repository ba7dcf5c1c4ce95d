package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

public final class WriteQueue
{
    private Channel channel;
    private ServerContext context = null;
    private ConcurrentLinkedQueue<ChannelBuffer> callQueue;
    private Object queueLock = new Object();
    private ConcurrentLinkedQueue<ChannelBuffer> globalQueue;
    private  volatile boolean closed = false;
    private  volatile boolean flushing = false;
    private  volatile boolean ready = false;

    public WriteQueue(ServerContext context)
    {
        this.context = context;
        callQueue = new ConcurrentLinkedQueue<ChannelBuffer>();
        globalQueue = new ConcurrentLinkedQueue<ChannelBuffer>();

        this.channel = context.channel;
    }

    public final void enqueue(CallHandler call, ChannelBuffer frame)
    {
        try
        {
            if (call != null)
                this.callQueue.add(frame);
            else
                this.globalQueue.add(frame);

            flush();
        }
        catch (Exception e)
        {
        }
    }

    public final void close()
    {
        this.closed = true;
        try
        {
            // the lock that flush holds
            synchronized (this)
            {

                this.callQueue.clear();
                this.callQueue = null;

                this.globalQueue.clear();
                this.globalQueue = null;
            }
        } catch (Exception e) {
        }
    }


    // Global buffers go first; buffers are merged while the channel stays writable
    public final synchronized void flush()
    {
        if (!this.channel.isWritable())
            return;
        ChannelBuffer data = null;
        while (!this.closed && this.channel.isWritable()) {
            ChannelBuffer buf;

            if (!this.globalQueue.isEmpty()) {
                buf = this.globalQueue.poll();
            } else if (!this.callQueue.isEmpty()) {
                buf = this.callQueue.poll();
            } else {
                if (data == null)
                    return;
                buf = null;
            }

            if (buf != null) {
                if (data == null)
                    data = buf;
                else
                    data = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{data, buf});
                if (this.channel.isWritable())
                    continue;
            }

            try {
                if (data != null) {
                    this.context.write(data);
                    data = null;
                }
            } catch (Exception e) {
                close();
                return;
            }
        }
    }
}
