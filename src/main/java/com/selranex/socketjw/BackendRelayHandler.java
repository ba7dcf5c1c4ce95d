/*
 * Relays bytes arriving from a backend connection to its paired client channel and applies
 * backpressure in both directions using the byte counters kept by each FlowPipeline.
 * messageReceived raises the client's pending count before each write and suspends backend reads
 * once that count reaches NSIOServer.maxBufferSize. writeComplete lowers the backend's count, then
 * resumes client reads at or below NSIOServer.chunkSize or suspends them at the maximum.
 * channelClosed runs its teardown once and then clears the connector, after which incoming
 * messages are dropped.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

final class BackendRelayHandler extends SimpleChannelUpstreamHandler
{
	/**
	 * Set by exceptionCaught so that the backend channel is closed from there at most once.
	 */
	private volatile boolean exceptionSeen = false; 
	private Channel clientChannel;
	private ProxyConnector connector;
	/**
	 * Set once by channelClosed under this object's lock; exceptionCaught skips closing when it is
	 * already set.
	 */
	private volatile boolean closedFlag = false;
	/**
	 * Records whether any backend data arrived; channelClosed uses it to choose how the client is
	 * closed.
	 */
	private volatile boolean messageSeen = false; 
	/**
	 * Read under this object's lock; when false, backend data is discarded and no backpressure
	 * changes are made.
	 */
	public boolean autoRead = true;
	
	BackendRelayHandler(Channel client, ProxyConnector owner, 
			boolean backendSsl, boolean sniffing) 
	{
		clientChannel = client;
		connector = owner;
	}

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, final MessageEvent e)
    {
    	ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
    	boolean readEnabled;
    	
    	synchronized (this)
		{
			readEnabled = autoRead;
			messageSeen = true;
		}
    	ProxyConnector conn = connector;
    	
    	// A null connector means channelClosed has already run, so late data is dropped.
    	if (!readEnabled || conn == null) return;
    	
   		FlowPipeline clientPipe = (FlowPipeline) clientChannel.getPipeline(); 
    	
		// The count is raised before the write so that the decrement made when the write completes
		// cannot run ahead of it.
		clientPipe.addPendingBytes(buffer.readableBytes());	    		
		clientChannel.write(buffer);
		
		// stop reading from this side while the client has too much pending output
		if (clientPipe.pendingBytes() >= NSIOServer.maxBufferSize)
		{
			FlowPipeline backendPipe = (FlowPipeline) ctx.getChannel().getPipeline();
			
			synchronized (backendPipe)
			{
				// Re-tested under the pipeline lock because the pending count may have dropped
				// since the first test; the flag check keeps setReadable from being repeated.
				if (backendPipe.isReadEnabled() && clientPipe.pendingBytes() >= NSIOServer.maxBufferSize)
				{
					backendPipe.setReadEnabled(false);
					ctx.getChannel().setReadable(false);
				}
			}
		}
    }
        
	/**
	 * These empty overrides stop the events from being forwarded upstream, which the base class
	 * would otherwise do.
	 */
	@Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) 
    {
    }
	
	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx, final ChannelStateEvent e) 
	{
    }
	
	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) 
	{
    }
	
	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, ChannelStateEvent e) 
	{
		ProxyConnector conn = connector;
		boolean wasClosed, relaying, hadMessage;
		
		wasClosed = closedFlag;
		relaying = autoRead;
		hadMessage = messageSeen;
		
		// The unlocked read is only a shortcut; the locked re-read decides, so only one caller
		// sees closedFlag false and goes on.
		if (!wasClosed) synchronized (this) 
		{
			wasClosed = closedFlag;
			closedFlag = true;
			relaying = autoRead;
			hadMessage = messageSeen;
		}
		
		if (wasClosed || conn == null) return;
		
		ctx.getChannel().setAttachment(null);
		
		boolean closed = conn.closed; 
		
		if (relaying) synchronized (conn)
		{
			// keepOpen is set and closed is re-read under the connector's lock, so the choice
			// below uses a value consistent with that update.
			conn.keepOpen = true;
			closed = conn.closed;
		}
		
		if (relaying && !closed && clientChannel != null)
		{
			// If the backend sent data, the client goes through ProxyConnector.closeChannel;
			// otherwise it is closed directly only while still connected and once the connector
			// reports drained.
			if (hadMessage)
			{
				ProxyConnector.closeChannel(clientChannel);
			}
			else
			{
				if (clientChannel.isConnected())
				{
					boolean drained = conn.drained;
					
					if (!drained) synchronized (conn.lock) 
					{
						drained = conn.drained;
					}
					if (drained)
					{
						clientChannel.close();
					}
				}
			}
		}
		// Clearing the connector makes later messageReceived calls return early.
		connector = null;
	}
	
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) 
	{
		boolean seen = exceptionSeen, wasClosed;
		
		wasClosed = closedFlag;
		
    	if (!seen)
		{
			synchronized (this)
			{
				seen = exceptionSeen;
				exceptionSeen = true;
				wasClosed = closedFlag;
			}
		}
		// Closes the backend at most once, and not after channelClosed or when already
		// disconnected.
		if (seen || wasClosed || !e.getChannel().isConnected()) return;	
		
		e.getChannel().close();
	}
    
    @Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
	{
		FlowPipeline clientPipe, backendPipe;
		Channel client = clientChannel;
		boolean autoRead;
		
		backendPipe = (FlowPipeline) ctx.getChannel().getPipeline();
		// Lowers the backend's pending count by the bytes just written, matching the increases
		// made before backend writes.
		backendPipe.removePendingBytes((int) e.getWrittenAmount());
		
		synchronized (this)
		{
			autoRead = this.autoRead;
		}

		if (!autoRead || client == null) return;
		
		clientPipe = (FlowPipeline) client.getPipeline();
		
		// resume or suspend reading on the other side depending on pending output
		if (backendPipe.pendingBytes() <= NSIOServer.chunkSize)
		{
			synchronized (clientPipe)
			{
				if (!clientPipe.isReadEnabled() && backendPipe.pendingBytes() <= NSIOServer.chunkSize)
				{
					clientPipe.setReadEnabled(true);
					client.setReadable(true);
				}
			}
		}
		else if (backendPipe.pendingBytes() >= NSIOServer.maxBufferSize)
		{
			synchronized (clientPipe)
			{
				if (backendPipe.pendingBytes() >= NSIOServer.maxBufferSize && clientPipe.isReadEnabled())
				{
					clientPipe.setReadEnabled(false);
					client.setReadable(false);
				}
			}
		}
	}
}
