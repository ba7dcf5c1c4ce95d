package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

public class ChunkQueue {
	public ConcurrentLinkedQueue chunks = null;
	public volatile int complete = 0;
	private volatile int pendingBytes = 0;
	private volatile int flowState = 1;
	public volatile boolean waiting = false;
	public Object monitor = new Object();
	private Channel channel = null;
	public volatile boolean closed = false;
	public ChunkQueue(Channel channel)
	{
		this.channel = channel;
		if (chunks == null)
			chunks = new ConcurrentLinkedQueue();
	}
	public final void abort() {
		try {
			synchronized (monitor)
			{
				if (complete == 0) {
					closed = true;
					chunks.clear();
				}
				if (waiting)
					monitor.notify();
			}
		}catch (Exception ignore) {}
	}
	private void setReadable(boolean value)
	{
		if (value) {
			flowState = 1;
		}
		else
		{
			flowState = 0;
		}
		try {
			ChannelUtil.setReadableSync(channel, value, channel);
		}catch (Exception ignore) { }
	}
	@SuppressWarnings("unchecked")
	public final void offer(Object chunk) {
		try {
			chunks.add(chunk);
			HttpChunk httpChunk = (HttpChunk)chunk;
			if (httpChunk.isLast())
				complete = 1;
			try {
				adjustPending(httpChunk.getContent().readableBytes());
			}catch (Exception e) {}
			if (waiting)
			{
				synchronized (monitor)
				{
					monitor.notify();
				}
			}
		} catch (Exception ignore) { }
	}
	// stop reading above 2,000,000 buffered bytes, resume below 1,000,000
	private synchronized void adjustPending(int value)
	{
		pendingBytes += value;
		if (flowState > 0)
		{
			if (pendingBytes > 2000000)
			{
				setReadable(false);
			}
		}
		else
		{
			if (pendingBytes < 1000000)
			{
				setReadable(true);
			}
		}
	}
	public final HttpChunk poll() {
		HttpChunk chunk = null;
		try {
			chunk = (HttpChunk)chunks.poll();
		}catch (Exception ignore) {
			return null;
		}
		try {
			adjustPending(-chunk.getContent().readableBytes());
		}catch (Exception e) {}
		return chunk;
	}
}
