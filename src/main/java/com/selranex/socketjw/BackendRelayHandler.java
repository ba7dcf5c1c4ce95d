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
	private volatile boolean exceptionSeen = false; 
	private Channel target;
	private ProxyConnector session;
	private volatile boolean closedFlag = false;
	private volatile boolean messageSeen = false; 
	public boolean autoRead = true;
	
	BackendRelayHandler(Channel chan, ProxyConnector sess, 
			boolean bylength, boolean truncate) 
	{
		target = chan;
		session = sess;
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
    	ProxyConnector fh = session;
    	
    	if (!readEnabled || fh == null) return;
    	
   		FlowPipeline fp = (FlowPipeline) target.getPipeline(); 
    	
		fp.addPendingBytes(buffer.readableBytes());	    		
		target.write(buffer);
		
		// stop reading from this side while the target has too much pending output
		if (fp.pendingBytes() >= NSIOServer.maxBufferSize)
		{
			FlowPipeline fp2 = (FlowPipeline) ctx.getChannel().getPipeline();
			
			synchronized (fp2)
			{
				if (fp2.isReadEnabled() && fp.pendingBytes() >= NSIOServer.maxBufferSize)
				{
					fp2.setReadEnabled(false);
					ctx.getChannel().setReadable(false);
				}
			}
		}
    }
        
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
		ProxyConnector fh = session;
		boolean fname, fkeep, fmess;
		
		fname = closedFlag;
		fkeep = autoRead;
		fmess = messageSeen;
		
		if (!fname) synchronized (this) 
		{
			fname = closedFlag;
			closedFlag = true;
			fkeep = autoRead;
			fmess = messageSeen;
		}
		
		if (fname || fh == null) return;
		
		ctx.getChannel().setAttachment(null);
		
		boolean closed = fh.closed; 
		
		if (fkeep) synchronized (fh)
		{
			fh.keepOpen = true;
			closed = fh.closed;
		}
		
		if (fkeep && !closed && target != null)
		{
			if (fmess)
			{
				ProxyConnector.closeChannel(target);
			}
			else
			{
				if (target.isConnected())
				{
					boolean drained = fh.drained;
					
					if (!drained) synchronized (fh.lock) 
					{
						drained = fh.drained;
					}
					if (drained)
					{
						target.close();
					}
				}
			}
		}
		session = null;
	}
	
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) 
	{
		boolean fname = exceptionSeen, fkeep;
		
		fkeep = closedFlag;
		
    	if (!fname)
		{
			synchronized (this)
			{
				fname = exceptionSeen;
				exceptionSeen = true;
				fkeep = closedFlag;
			}
		}
		if (fname || fkeep || !e.getChannel().isConnected()) return;	
		
		e.getChannel().close();
	}
    
    @Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
	{
		FlowPipeline fpback, fp;
		Channel chan = target;
		boolean autoRead;
		
		fp = (FlowPipeline) ctx.getChannel().getPipeline();
		fp.removePendingBytes((int) e.getWrittenAmount());
		
		synchronized (this)
		{
			autoRead = this.autoRead;
		}

		if (!autoRead || chan == null) return;
		
		fpback = (FlowPipeline) chan.getPipeline();
		
		// resume or suspend reading on the other side depending on pending output
		if (fp.pendingBytes() <= NSIOServer.chunkSize)
		{
			synchronized (fpback)
			{
				if (!fpback.isReadEnabled() && fp.pendingBytes() <= NSIOServer.chunkSize)
				{
					fpback.setReadEnabled(true);
					chan.setReadable(true);
				}
			}
		}
		else if (fp.pendingBytes() >= NSIOServer.maxBufferSize)
		{
			synchronized (fpback)
			{
				if (fp.pendingBytes() >= NSIOServer.maxBufferSize && fpback.isReadEnabled())
				{
					fpback.setReadEnabled(false);
					chan.setReadable(false);
				}
			}
		}
	}
}
