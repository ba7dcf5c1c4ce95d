package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoderCaller;

public final class WebSocketPeer extends BaseClient {
	private OneToOneEncoderCaller encoder;
	public boolean started = false;
	public WebSocketPeer(ChannelHandlerContext ctx, String channelKey, BrowserCommandHandler server)
	{
		super(ctx, channelKey, server);
		ctx.setAttachment(this);
		messageQueue = new BrowserMessageQueue(this);
		channel = ctx.getChannel();
		encoder = new OneToOneEncoderCaller((OneToOneEncoder)ctx.getChannel().getPipeline().get("wsencoder"));
	}
	public final void start(String uid, boolean persistent) {
		sessionId = uid;
	}
	// this session handed its channel over: it must not touch it any more
	public final void takeOver() {
		connected = false;
	}
	public final void stop() {
		if (messageQueue != null)
		{
			messageQueue.release();
			messageQueue = null;
		}
	}
	public final void close()
	{
		if (!connected)
			return;
		connected = false;
		Channel channel;
		if ((channel = context.getChannel()).isOpen())
			try {
				channel.close();
			} catch (Exception e) {}
		if (messageQueue != null)
		{
			messageQueue.release();
			messageQueue = null;
		}
		getCommandHandler().removeSession(this);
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
	public final boolean isReady()
	{
		if (channel.isWritable())
		{
			if (channel.isOpen())
			{
				if (getTimeoutCount() < 2)
					return true;
			}
		}
		return false;
	}
	public final boolean isConnected()
	{
		try {
			return channel.isOpen();
		} catch (Exception ex) {
			return false;
		}
	}
}
