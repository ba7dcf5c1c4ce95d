package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoderCaller;

public final class RelayPeer extends BaseClient {
	public OutboundWriter outboundQueue = null;
	private OneToOneEncoderCaller encoder;
	public BufferWriter inboundQueue = null;
	public LinkedList<ChannelBuffer> pendingBuffers = null;
	public boolean paused = false;
	public boolean connecting = false;
	public Channel outboundChannel = null;
	public Object outboundLock = new Object();
	public boolean outboundConnected = false;
	public RelayUpstreamHandler upstreamHandler = null;
	public int connectState = 0;
	public boolean responding = false;
	public RelayPeer(ChannelHandlerContext ctx, String channelKey, BrowserCommandHandler server)
	{
		super(ctx, channelKey, server);
		ctx.setAttachment(this);
		outboundQueue = new OutboundWriter(this);
		inboundQueue = new BufferWriter(this);
		channel = ctx.getChannel();
		responding = true;
		encoder = new OneToOneEncoderCaller((OneToOneEncoder)ctx.getChannel().getPipeline().get("wsencoder"));
	}
	public final void attach(ChannelHandlerContext ctx) {
		ctx.setAttachment(this);
		super.setContext(ctx);
	}
	public final void reconnect(ChannelHandlerContext ctx) {
		ctx.setAttachment(this);
		super.setContext(ctx);
		responding = true;
		ChannelUtil.setReadableSync(ctx.getChannel(), true, outboundLock);
		if (upstreamHandler != null)
		{
			if (outboundChannel.isOpen())
			{
				if (inboundQueue.pendingBytes < 50000)
				{
					System.out.println("Outbound still connected, restored connection!");
					ChannelUtil.setReadableSync(outboundChannel, true, outboundLock);
				}
			}
		}
		outboundQueue.wakeUp();
		inboundQueue.wakeUp();
		new Thread(new RelayRetryTask(this, ctx, 0)).start();
		while (!responding) {
			responding = true;
		}
	}
	public final void close() {
		connected = false;
		if (upstreamHandler != null)
		{
			if (outboundConnected)
				upstreamHandler.closeOutbound();
		}
		ChannelUtil.closeChannel(channel, false, outboundLock);
		outboundQueue.wakeUp();
		inboundQueue.wakeUp();
		if (messageQueue != null)
		{
			messageQueue.release();
			messageQueue = null;
		}
	}
	@Override
	public final void sendText(String message, boolean addToQueue)
	{
		if (!connected)
			return;
		if (message == null)
			return;
		if (channel.isOpen())
		{
			writing = true;
			try {
				lastResponse = message;
				channel.write(new TextWebSocketFrame(message));
			}catch (Exception ex) {
				System.out.println("ERROR WHILE WRITING: " + message);		
			}
			writing = false;
		}
	}
	@Override
	public final void sendFrames(Object frames[], int frameIndexes[], int frameCount, String script, boolean addToQueue)
	{
		if (!connected)
			return;
		if (frames == null)
			return;	
		if (channel.isOpen())
		{
			writing = true;
			try {
				if (frameCount > 0)
				{
					ChannelBuffer encodedBuffer = (ChannelBuffer)encoder.encode(context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])frames[frameIndexes[0]])));
					for (int i = 1; i < frameCount; i++)
					{
						encodedBuffer = ChannelBuffers.wrappedBuffer(encodedBuffer, (ChannelBuffer)encoder.encode(context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])frames[frameIndexes[i]]))));
					}
					lastResponse = script;
					ChannelBuffer finalBuffer = ChannelBuffers.wrappedBuffer(encodedBuffer, (ChannelBuffer)encoder.encode(context, channel, new TextWebSocketFrame(script)));
					channel.write(finalBuffer);
				}
				else
				{
					lastResponse = script;	
					channel.write(new TextWebSocketFrame(script));
				}
			}catch (Exception ex) {
				System.out.println("ERROR WHILE WRITING");		
			}
			writing = false;
		}
	}
	@Override
	public final ChannelBuffer encodeFrames(byte data[], String script)
	{
		try {
			ChannelBuffer buffer = (ChannelBuffer)encoder.encode(context, channel, new TextWebSocketFrame(script));
			if (data != null)
				buffer = ChannelBuffers.wrappedBuffer(buffer, (ChannelBuffer)encoder.encode(context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data))));
			return buffer;
			
		}catch (Exception ex) {
			return null;
		}
	}
	@Override
	public final ChannelFuture writeBuffer(ChannelBuffer message)
	{
		if (!connected)
			return null;
		if (message == null)
			return null;
		if (channel.isOpen())
		{
			writing = true;
			ChannelFuture future = channel.write(message);
			writing = false;
			return future;
		}
		return null;
	}
	public final ChannelHandlerContext getContext()
	{
		return this.context;
	}
	@Override
	public final void sendMessage(String message)
	{
		try {
			OutboundWriter writer = this.outboundQueue;
			writer.queue.add(message);
			// wake a waiting writer thread, or start one if none is running yet
			if (writer.waiting)
			{
				synchronized (writer.monitor)
				{
					writer.monitor.notify();
				}
			}
			else if (!writer.started)
			{
				synchronized (writer.lock)
				{
					if (!writer.started)
					{
						writer.started = true;
						new Thread(writer).start();
					}
				}
			}
		}catch (Exception ex) { }
	}
	public final boolean isReady() {
		return !isBackpressured();
	}
	public final boolean isBackpressured() {
		if (context.getChannel().isOpen())
		{
			if (!context.getChannel().isWritable())
				return true;
		}
		return false;
	}
	public final boolean isConnected()
	{
		try {
			return context.getChannel().isOpen();
		} catch (Exception ex) {
			return false;
		}
	}
}
