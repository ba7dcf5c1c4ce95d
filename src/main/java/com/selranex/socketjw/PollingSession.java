package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Long-polling session: outgoing script strings wait in pending until a parked poll request can be
 * answered with one of them. pollWaiting is true while such a request is held open.
 */
public final class PollingSession extends BaseClient
{
    public Object lock = new Object();
    private volatile boolean resetPending = false;
    private volatile boolean closing = false;
	
	/**
	 * Starts at construction time, so a non-forced resetChannels within 3500 ms of creation does
	 * nothing.
	 */
	private volatile long lastResetTime = System.currentTimeMillis();
    public boolean outputFlushed = false;
    private volatile boolean pollWaiting = false;
    private LinkedList<String> pending;
    public ChannelHandlerContext primaryContext = null;
    public ChannelHandlerContext backupContext = null;
    public ChannelHandlerContext activeContext = null;
    public boolean released = false;
    
	private int skipCount = 0;

    public PollingSession(ChannelHandlerContext ctx,
                          final String uid,
                          final BrowserCommandHandler server,
                          final HttpRequest request)
    {
        super(ctx, uid, server);
		
        primaryContext = ctx;
        ctx.setAttachment(this);
		
		messageQueue = new BrowserMessageQueue(this);
		
        // Seeded so the first drain has something to answer the opening poll with.
        pending = new LinkedList<String>();
		//Push an initial dummy payload
		pending.add("W.dummy();");
    }

    private void closeChannels()
    {
		synchronized(lock)
		{
			//Close all channels
			if(context != null && context.getChannel().isOpen())
			{
				context.getChannel().close();
			}

			if(primaryContext != null && primaryContext.getChannel().isOpen())
			{
				primaryContext.getChannel().close();
			}

			if(backupContext != null && backupContext.getChannel().isOpen())
			{
				backupContext.getChannel().close();
			}

			if(activeContext != null && activeContext.getChannel().isOpen())
			{
				activeContext.getChannel().close();
			}
				
			// No channel is left to answer on, so no poll may be reported as waiting.
			pollWaiting = false;
		}
    }
	
	public final void clearPending()
	{
		synchronized(pending)
		{
			if(!pending.isEmpty())
			{
				pending.clear();
			}
		}
	}
    
    /**
     * With onlyIfWaiting, this only answers an already parked poll and only when data exists.
     * Otherwise an empty queue parks the current poll if its channel is open, and a non-empty one
     * sends its head.
     */
    public final void drain(boolean onlyIfWaiting, boolean isBatchEnd)
    {
		if(onlyIfWaiting)
		{
			//If no pending info, return as there's nothing to drain
			//or restart polling requests
			synchronized(lock)
			{
				if(!pollWaiting || pending.isEmpty())
				{
					return;
				}
				
				// Clearing the flag under lock claims the parked poll, so a concurrent caller
				// cannot answer it too.
				pollWaiting = false;
			}
		}
		else if(pending.isEmpty())
		{
			synchronized(lock)
			{
				if(context == null || !context.getChannel().isOpen())
				{
					pollWaiting = false;
					return;
				}
				
				pollWaiting = true;
			}
			
			try
			{
				output.signal(2);
			}
			catch(final Exception exc2)
			{
				
			}
			return;
		}
		
		synchronized(lock)
		{
			// Another write is in progress. The data stays queued for a later drain.
			if(writing)
			{
				return;
			}
			
			pollWaiting = false;
		}
		
		
		String next = null;

		synchronized(pending)
		{
			// Only one item is sent per response. The rest waits for the next poll.
			next = pending.poll();
		}
		
		// emptied by clear or close since the check above
		if(next != null)
			tryWrite(next);
    }
    
    //Write now
    private boolean tryWrite(String source)
    {
		synchronized(lock)
		{
			if(!connected)
			{
				return false;
			}
			else if(source.length() < 3)
			{
				source += "W.dummy();";
			}
			
			writing = true;
		}
	
		HttpRequest primaryRequest = null;
		try
		{
			// The pending poll request is kept as the channel attachment. Clearing it below stops
			// the same request from being answered twice.
			primaryRequest = (HttpRequest)primaryContext.getChannel().getAttachment();
		}
		catch(Exception exc)
		{
			
		}
		
		if(primaryRequest != null)
		{
			if(primaryRequest.getMethod() == HttpMethod.GET)
			{
				try
				{
					//Detach old request from attach
					primaryContext.getChannel().setAttachment(null);
				}
				catch(Exception exc2)
				{
					
				}
				
				//Create response to send out
				final ChannelHandlerContext targetCtx = primaryContext;
				
				final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				boolean isKeepAlive = true;
				try
				{
					isKeepAlive = HttpHeaders.isKeepAlive(primaryRequest);
				}
				catch(Exception exc3)
				{
					
				}
				
				response.headers().add("Content-Type", "text/plain; charset=UTF-8");
				response.headers().add("Access-Control-Allow-Origin", "*");
				response.headers().add("Access-Control-Allow-Credentials", "true");
				if(isKeepAlive)
				{
					response.headers().add("Connection", "keep-alive");
				}
				else
				{
					//Explicitly set close and issue the close when writing data out
					HttpHeaders.setKeepAlive(response, false);
				}
				
				// Content-Length counts UTF-8 bytes, not characters: "é" is one char but two
				// bytes.
				final ChannelBuffer payloadBuffer = ChannelBuffers.copiedBuffer(source, CharsetUtil.UTF_8);
				response.setContent(payloadBuffer);
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());
			
				Channel ch = null;
				synchronized(lock)
				{
					try
					{
						ch = targetCtx.getChannel();
						activeContext = targetCtx;
					}
					catch(final Exception exc2)
					{
						System.out.println("Send error getting channel");
						
						//Push data back to the buffer
						synchronized(lock)
						{
							pollWaiting = false;
						}
						requeue(source);
						return false;
					}
				}
				
				if(ch.isOpen())
				{
					final ChannelFuture future;
					try
					{
						lastResponse = response.toString();
						future = ch.write(response);
					}
					catch(Exception sendExc)
					{
						System.out.println("ERROR WHILE WRITING: " + lastResponse);
						
						//Push unsent data back to the queue
						synchronized(lock)
						{
							pollWaiting = false;
						}
						
						requeue(source);
						
						//Close the channel only if it is still connected
						if(ch.isConnected())
						{
							try
							{
								ch.close();
							}
							catch(Exception exc3)
							{
								
							}
						}
						
						return false;
					}
					
					if(!isKeepAlive)
					{
						// Without keep-alive the channel closes once the write completes, and the
						// client opens a fresh poll.
						future.addListener(ChannelFutureListener.CLOSE);
						
						//Allow more requests to be queued
						synchronized(lock)
						{
							pollWaiting = false;
						}
					}
					
					synchronized(lock)
					{
						writing = false;
					}
					
					return true;
				}
				else
				{
					//Stall data as socket is NOT open
					synchronized(lock)
					{
						pollWaiting = false;
					}
					
					requeue(source);
					
					//Close the channel only if it is still connected
					if(ch.isConnected())
					{
						try
						{
							ch.close();
						}
						catch(Exception exc3)
						{
							
						}
					}
					
					return false;
				}
			}
			else
			{
				//Not a GET request: reset channel objects
				closeChannels();
				
				requeue(source);
				return false;
			}
		}
		else
		{
			HttpRequest request = null;
			try
			{
				request = (HttpRequest)backupContext.getChannel().getAttachment();
			}
			catch(Exception exc2)
			{
				
			}
			
			if(request == null)
			{
			
				
				//Dump out everything before we exit and reset
				closeChannels();
				
				requeue(source);
				return false;
			}
			else
			{
				if(request.getMethod() == HttpMethod.GET)
				{
					//Dump out everything before we exit and reset
					closeChannels();
					
					requeue(source);
					return false;
				}
				else
				{
					//Reset channel objects
					closeChannels();
					
					requeue(source);
					return false;
				}
			}
		}
    }
    
    /**
     * No-op dummies are dropped instead of requeued. Real data goes back to the front so order is
     * kept.
     */
    private void requeue(String source)
    {
		if(source.equals("W.dummy();"))
		{
			synchronized(lock)
			{
				writing = false;
			}
			
			return;
		}
		
		synchronized(pending)
		{
			pending.addFirst(source);
		}
		
		synchronized(lock)
		{
			writing = false;
		}
    }
    
    /**
     * The detached request comes from ctx, but the reply is written on context.
     */
    public final void sendResponse(final HttpRequest request, final String source,  final ChannelHandlerContext ctx)
    {
        //Detach the old request from the channel
		ctx.getChannel().setAttachment(null);
        
		synchronized(lock)
		{
			pollWaiting = false;
		}
		
		final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		// Unlike tryWrite, this reads the header without a guard, so a bad request throws here.
		final boolean isKeepAlive = HttpHeaders.isKeepAlive(request);
			
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		response.headers().add("Access-Control-Allow-Origin", "*");
		response.headers().add("Access-Control-Allow-Credentials", "true");
		if(isKeepAlive)
		{
			response.headers().add("Connection", "keep-alive");
		}
		else
		{
			//Explicitly set close and issue the close when writing data out
			HttpHeaders.setKeepAlive(response, false);
		}
		
		final ChannelBuffer payloadBuffer = ChannelBuffers.copiedBuffer(source, CharsetUtil.UTF_8);
		response.setContent(payloadBuffer);
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		
		Channel ch = null;
		synchronized(lock)
		{
			try
			{
				ch = context.getChannel();
				activeContext = context;
			}
			catch(final Exception exc2)
			{
				//Push data back to the buffer
				synchronized(lock)
				{
					pollWaiting = false;
				}
				
				requeue(source);
				System.out.println("Send extra error getting channel");
				return;
			}
		}
		
		if(ch.isOpen())
		{
			final ChannelFuture future;
			try
			{
				lastResponse = response.toString();
				future = ch.write(response);
			}
			catch(Exception sendExc)
			{
				System.out.println("ERROR WHILE WRITING: " + lastResponse);
				
				//Push unsent data back to the queue
				synchronized(lock)
				{
					pollWaiting = false;
				}
				
				requeue(source);
				
				//Close the channel only if it is still connected
				if(ch.isConnected())
				{
					try
					{
						ch.close();
					}
					catch(Exception exc3)
					{
						
					}
				}
				
				return;
			}
			
			if(!isKeepAlive)
			{
				future.addListener(ChannelFutureListener.CLOSE);
			}
			
			//Allow more requests to be queued
			synchronized(lock)
			{
				pollWaiting = false;
			}
		}
		else
		{
			//Stall data as socket is NOT open
			synchronized(lock)
			{
				pollWaiting = false;
			}
			
			requeue(source);
			
			//Close the channel only if it is still connected
			if(ch.isConnected())
			{
				try
				{
					ch.close();
				}
				catch(Exception exc3)
				{
					
				}
			}
			
			return;
		}
    }
    
    @Override
    public final void sendText(final String payload, final boolean isBatchEnd)
    {
		synchronized(pending)
		{
			int length = 0;
			if((length = payload.length()) > 0)
			{
				if(length > maxXhr)
				{
					// split removes the separators and trailing empty pieces, so every non-empty
					// statement gets its ';' back below. Empty statements from ";;" are skipped.
					final String[] statements = payload.split(";");
					String chunk = "";
					int chunkLen = 0;
					
					for(int k = 0; k < statements.length; ++k)
					{
						int statementLen = 0;
						if((statementLen = statements[k].length()) > 0)
						{
							if(!statements[k].endsWith(";"))
							{
								statements[k] += ";";
								++statementLen;
							}
							
							// Statements are packed into chunks shorter than maxXhr. With maxXhr
							// 10, "aaaa;bbbb;cc" queues "aaaa;" and then "bbbb;cc;". The trailing
							// ';' is added even if the payload lacked it.
							if(chunkLen > 0 && chunkLen + statementLen >= maxXhr)
							{
								//Flush the chunk before it grows past the limit
								this.pending.add(chunk);
								chunk = "";
								chunkLen = 0;
							}
							
							if(chunkLen > 0)
							{
								statements[k] = chunk + statements[k];
								statementLen += chunkLen;
							}
							
							if(statementLen < maxXhr)
							{
								chunk = statements[k];
								chunkLen = statementLen;
							}
							else 
							{
								//Reset chunk and queue the statement
								chunk = "";
								chunkLen = 0;
								// A single statement of maxXhr characters or more is queued alone,
								// over the limit.
								this.pending.add(statements[k]);
							}
						}
					}
					
					if(chunkLen > 0)
					{
						//Flush it out
						this.pending.add(chunk);
					}
				}
				else
				{
					this.pending.add(payload);
				}
			}
			else
			{
				//Add dummy payload to complete the request
				this.pending.add("W.dummy();");
			}
		}
		
		boolean sendNow = false;
		synchronized(lock)
		{
			//Read flag at the same time and check in case it's a candidate for resend
			sendNow = pollWaiting;
			pollWaiting = false;
		}
		
		if(sendNow)
		{
			//Drain data at this point
			drain(false, isBatchEnd);
		}
    }
    
    public final void resetChannels(boolean force)
    {
		synchronized(lock)
		{
			long now = System.currentTimeMillis();
			long gap = now - this.lastResetTime;
			// Non-forced resets run at most once per 3500 ms. Skipped calls leave the timestamp
			// alone so the window is not extended.
			if(gap < 3500 && !force)
			{
				//Return without refreshing timestamp
				return;
			}
			
			this.lastResetTime = now;
			
			try
			{
				//Close the active context unless it is one of the other contexts
				if(!activeContext.equals(context) &&
				!activeContext.equals(primaryContext) &&
				!activeContext.equals(backupContext))
				{
					if(activeContext.getChannel().isConnected())
					{
						activeContext.getChannel().close();
					}
				}
			}
			catch(Exception exc)
			{
				
			}
			
			try
			{
				//Close the backup context unless it is the main or primary context
				if(!backupContext.equals(context) &&
				!backupContext.equals(primaryContext))
				{
					if(backupContext.getChannel().isConnected())
					{
						backupContext.getChannel().close();
					}
				}
			}
			catch(Exception exc2)
			{
				
			}
			
			try
			{
				//Close the primary context unless it is the main context
				if(!primaryContext.equals(context))
				{
					if(primaryContext.getChannel().isConnected())
					{
						primaryContext.getChannel().close();
					}
				}
			}
			catch(Exception exc3)
			{
				
			}
			
			try
			{
				//Close the main context
				if(context.getChannel().isConnected())
				{
					context.getChannel().close();
				}
			}
			catch(Exception exc4)
			{
				
			}
			
			try
			{
				//Wait briefly before retrying
				synchronized (pending) 
				{
					// wait releases only the pending monitor. lock stays held, so drain and
					// sendText on other threads block for up to 300 ms.
					pending.wait(300L);
				}
			}
			catch(Exception exc5)
			{
				
			}
			System.out.println("Reset objects failed, retry polling!");
		}
    }
	
	@Override
	public final void sendFrames(final Object[] frames, final int[] frameIndexes, final int frameCount, final String script, final boolean isBatchEnd)
	{
		for(int j = 0; j < frameCount; ++j)
		{
			// Frames are decoded with the platform default charset, unlike encodeFrames, which
			// uses UTF-8.
			sendText(new String((byte[])frames[frameIndexes[j]]), isBatchEnd);
		}
		
		//Last frame to queue
		sendText(script, isBatchEnd);
	}

    //Append the binary data to the string and wrap it in a buffer
    @Override
    public final ChannelBuffer encodeFrames(final byte[] binaryData, String text)
    {
		try
		{
			// If decoding fails, text is returned unchanged.
			text += new String(binaryData, CharsetUtil.UTF_8);
		}
		catch(Exception exc)
		{
			
		}
		return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, text.getBytes(CharsetUtil.UTF_8));
    }
    
    @Override
    public final ChannelFuture writeBuffer(final ChannelBuffer inData)
    {
		return null;
    }

    /**
     * Synchronizes on this, not on lock.
     */
    public final synchronized void stop()
    {
        if(this.messageQueue != null)
        {
            this.messageQueue.close();
            this.messageQueue = null;
        }
		
		synchronized(pending)
		{
			pending.clear();
		}
    }
	
	public final void close()
	{
		Channel primaryChannel = null;
		// The connected flag makes close run once. Channels are closed outside lock.
		synchronized(lock)
		{
			if(!connected)
			{
				return;
			}
		
			connected = false;
			primaryChannel = null;
		}
		
		try
		{
			primaryChannel = primaryContext.getChannel();
		}
		catch(Exception exc2)
		{
			
		}

		Channel backupChannel = null;
		try
		{
			backupChannel = backupContext.getChannel();
		}
		catch(Exception exc2)
		{
			
		}
		
		if(primaryChannel != null)
		{
			primaryChannel.close();
			primaryContext = null;
		}
		
		if(backupChannel != null)
		{
			backupChannel.close();
			backupContext = null;
		}
		
		if(this.messageQueue != null)
		{
			//We're closing out the stream and message queue
			this.messageQueue.close();
			this.messageQueue  = null;
		}
		
		synchronized(pending)
		{
			pending.clear();
		}
		
		// The session is unregistered only after its channels and queue are shut down.
		this.getCommandHandler().removeSession(this);
	}
	
	public final void tick()
	{
		try
		{
			if(this.output == null)
			{
				return;
			}
			
			// The first tick only counts. Every later one queues a dummy if the queue is empty and
			// answers a parked poll with it, so idle polls still get a response.
			if(skipCount > 0)
			{
				//Queue a dummy payload and drain it
				synchronized(pending)
				{
					if(pending.isEmpty())
						pending.add("W.dummy();");
				}
				
				drain(true, false);
			}
			else
			{
				++skipCount;
			}
		}
		catch(Exception exc)
		{
			
		}
	}
	
	// output stops while the contexts move to the restored session
	public final void takeOver()
	{
		synchronized(lock)
		{
			pollWaiting = false;
			writing = false;
		}
	}
	
	// this session handed its channels over: it must not touch them any more
	public final void completeTakeOver()
	{
		synchronized(lock)
		{
			connected = false;
			primaryContext = null;
			backupContext = null;
			activeContext = null;
		}
	}
	
	public final ChannelHandlerContext getActiveContext()
	{
		return this.activeContext;
	}
	
	public final boolean isReady()
	{
		boolean waiting = false;
		synchronized(lock)
		{
			waiting = pollWaiting;
		}
		
		try
		{
			// True only while a poll is parked on an open, writable channel with fewer than two
			// timeouts. A null activeContext yields false.
			return(activeContext.getChannel().isWritable() &&
			activeContext.getChannel().isOpen() &&
			getTimeoutCount() < 2 &&
			waiting);
		}
		catch(Exception exc3)
		{
			//Channel open or write activity is not available
			return false;
		}
	}
	
	public final boolean hasWaitingPoll()
	{
		boolean waiting = false;
		synchronized(lock)
		{
			waiting = pollWaiting;
		}
		
		try
		{
			// Like isReady, but without the writable and timeout checks.
			return(activeContext.getChannel().isOpen() && waiting);
		}
		catch(Exception exc3)
		{
			//Channel open or write activity is not available
			return false;
		}
	}
}
