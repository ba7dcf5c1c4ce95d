/*
 * Buffers script text for a browser that long-polls over HTTP and answers its waiting GET request
 * with everything buffered, while an outbound and an inbound dispatcher carry relay traffic.
 * sendText appends to buffer and, if a poll was waiting, calls drain. drain either records a
 * waiting poll and wakes both dispatchers when buffer is empty, or merges and clears buffer and
 * hands the text to writeResponse. Any failed write puts the text back at the head of buffer
 * through requeue. pollWaiting and writing change under lock, buffer under its own monitor, and
 * close or releaseResources tear the session down.
 */
package com.selranex.socketjw;

import java.util.LinkedList;
import java.util.List;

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

public final class RelayPollingSession extends BaseClient
{
    public OutboundDispatcher outboundQueue = null;
    public StreamDispatcher inboundQueue = null;
    public LinkedList pendingBuffers = null;
    public Object lock = new Object();
    public boolean closing = false;
    public Channel outboundChannel = null;
    public Object outboundLock = new Object();
    public boolean outboundConnected = false;
    public RelayPollingUpstreamHandler upstreamHandler = null;
    public int connectState = 0;
	public boolean sendingFlag = false;
    /**
     * Set by drain when nothing is buffered and the main context's channel is open; sendText reads
     * and clears it in one step to decide whether to send at once.
     */
    public boolean pollWaiting = false;

	/**
	 * Pending script chunks in send order; requeue collapses them into one entry with the unsent
	 * text first.
	 */
	public List<String> buffer;
    public ChannelHandlerContext primaryContext = null;
    public ChannelHandlerContext secondaryContext = null;
    public ChannelHandlerContext activeContext = null;

    public RelayPollingSession(ChannelHandlerContext ctx,
                              final String uid,
                              final BrowserCommandHandler server,
                              final HttpRequest request)
    {
        super(ctx, uid, server);
        ctx.setAttachment(this);
        primaryContext = ctx;
		buffer = new LinkedList<String>();
        outboundQueue = new OutboundDispatcher(this);
        inboundQueue = new StreamDispatcher(this);
		channel = ctx.getChannel();
    }
	
	/**
	 * The same context may sit in several fields, so the isOpen checks skip channels an earlier
	 * step already closed.
	 */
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

			if(secondaryContext != null && secondaryContext.getChannel().isOpen())
			{
				secondaryContext.getChannel().close();
			}

			if(activeContext != null && activeContext.getChannel().isOpen())
			{
				activeContext.getChannel().close();
			}
				
			pollWaiting = false;
		}
    }

    /**
     * Queues the script, then, if the inbound dispatcher is running, waits 50 ms and turns reading
     * back on for the outbound channel only while the inbound backlog is under 50000 bytes.
     */
    public final void restoreConnection(final String script)
    {
		synchronized(lock)
		{
			sendingFlag = true;
		}
        
        sendText(script, false);
        
        if(inboundQueue.running)
        {
            try
            {
               Thread.sleep(50);
            }
            catch(Exception ignored)
            {

            }

            if(upstreamHandler != null && outboundChannel.isOpen() && inboundQueue.pendingBytes < 50000)
            {
               System.out.println("Outbound still connected, restored connection!");
               ChannelUtil.setReadableSync(outboundChannel, true, outboundLock);
            }
            
            outboundQueue.wakeUp();
            inboundQueue.wakeUp();
        }
    }

    /**
     * With onlyIfWaiting set it sends only when a poll is waiting and data is buffered, consuming
     * the flag; otherwise an empty buffer just records the open poll for the next sendText.
     */
    public final void drain(boolean onlyIfWaiting, boolean isBatchEnd)
    {
        if(onlyIfWaiting)
        {
			//If no pending info, return as there's nothing to drain
			//or restart polling requests
			synchronized(lock)
			{
				if(!pollWaiting || buffer.isEmpty())
				{
					return;
				}
				
				pollWaiting = false;
			}
        }
        else if(buffer.isEmpty())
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
			
			//Wake up both dispatchers
            outboundQueue.wakeUp();
            inboundQueue.wakeUp();
            return;
        }
        
		synchronized(lock)
		{
			// Another response is being built, so the buffered text stays put for a later drain.
			if(writing)
			{
				return;
			}
			
			pollWaiting = false;
		}
		
		// Merging and clearing under the buffer monitor means text added by a concurrent sendText
		// goes either into this body or wholly into the next one.
		StringBuilder combinedLines = new StringBuilder();
		synchronized(buffer)
		{
			for(final String entry: buffer)
			{
				combinedLines.append(entry);
			}
			
			buffer.clear();
		}
		writeResponse(combinedLines.toString());
    }
	
	/**
	 * Returns true only when the response was handed to an open channel; every failure path
	 * restores the text through requeue.
	 */
	private boolean writeResponse(String source)
	{
		synchronized(lock)
		{
			if(!connected)
			{
				return false;
			}
			else if(source.length() < 3)
			{
				// A body under 3 characters gets "W.dummy();" appended, so an empty drain sends
				// exactly that string, which requeue discards rather than resends.
				source += "W.dummy();";
			}
			
			// Blocks a second writer; each later exit clears it, either at the end of a successful
			// write or inside requeue.
			writing = true;
		}
	
		HttpRequest primaryRequest = null;
		try
		{
			primaryRequest = (HttpRequest)primaryContext.getChannel().getAttachment();
		}
		catch(Exception exc)
		{
			
		}
		
		if(primaryRequest != null)
		{
			if(primaryRequest.getMethod() == HttpMethod.GET)
			{
				// Removing the attachment stops the same GET from being answered twice; the next
				// call finds none and takes the secondary branch.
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
				
				final ChannelBuffer payloadBuffer = ChannelBuffers.copiedBuffer(source, CharsetUtil.UTF_8);
				response.setContent(payloadBuffer);
				// Length is counted in UTF-8 bytes, not characters, so a body of "é;" gives 3.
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
						// Kept only so the failure message below can print the response headers.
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
					
					// Without keep-alive the CLOSE listener shuts the channel once the write
					// completes, and the client must open a new poll.
					if(!isKeepAlive)
					{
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
				//Not a GET request: requeue and close the primary channel
				requeue(source);

				// A non-GET request cannot carry the poll response, so its channel is closed and
				// the data waits in buffer.
				if(primaryContext != null && primaryContext.getChannel().isConnected())
				{
					primaryContext.getChannel().close();
				}
				
				synchronized(lock)
				{
					pollWaiting = false;
				}
				
				return false;
			}
		}
		else
		{
			// With no request on the primary channel, every branch requeues; a missing or GET
			// request on the secondary channel also closes all channels, a non-GET one only clears
			// the waiting flag.
			HttpRequest request = null;
			try
			{
				request = (HttpRequest)secondaryContext.getChannel().getAttachment();
			}
			catch(Exception exc2)
			{
				
			}
			
			if(request == null)
			{
			
				requeue(source);
				
				//Dump out everything before we exit and reset
				closeChannels();
				return false;
			}
			else
			{
				if(request.getMethod() == HttpMethod.GET)
				{
					requeue(source);
					
					//Dump out everything before we exit and reset
					closeChannels();
					
					return false;
				}
				else
				{
					//Not a GET request: requeue the data
					requeue(source);
					
					synchronized(lock)
					{
						pollWaiting = false;
					}
					
					return false;
				}
			}
		}
	}

    /**
     * Puts the unsent text ahead of everything buffered as a single entry, e.g. source "a;" with
     * buffer ["b;","c;"] becomes ["a;b;c;"], keeping send order; an empty result adds nothing.
     */
    public final void requeue(final String source)
    {
		if(source.equals("W.dummy();"))
		{
			synchronized(lock)
			{
				writing = false;
			}
			
			return;
		}
		
		String prevVal = "";
		synchronized(buffer)
		{
			for(final String entry: buffer)
			{
				prevVal += entry;
			}
			buffer.clear();
			
			//Add resend message to buffer
			String newBuffer = source + prevVal;
			
			if(newBuffer.length() > 0)
			{
				buffer.add(newBuffer);
			}
		}
		
		synchronized(lock)
		{
			writing = false;
		}
    }
	
	/**
	 * Empty payloads are dropped; swapping pollWaiting to false under lock lets only one caller
	 * see true and start the drain.
	 */
	@Override
	public final void sendText(final String payload, final boolean isBatchEnd)
	{
		synchronized(buffer)
		{
			if(payload.length() > 0)
			{
				//Skip empty messages
				buffer.add(payload);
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
	
	@Override
	public final void sendFrames(final Object[] frames, final int[] frameIndexes, final int frameCount, final String script, final boolean isBatchEnd)
	{

	}

    @Override
    public final ChannelBuffer encodeFrames(final byte[] binaryData, final String text)
    {
        return null;
    }
    
    @Override
    public final ChannelFuture writeBuffer(final ChannelBuffer inData)
    {
        return null;
    }
    
	/**
	 * The outbound side is closed before the connected check, so it happens even on a repeated
	 * call; the rest of the teardown runs once.
	 */
	public final void close()
	{
		if(upstreamHandler != null && outboundConnected)
		{
			upstreamHandler.closeOutbound();
		}
			
		Channel primaryChannel = null;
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
			backupChannel = secondaryContext.getChannel();
		}
		catch(Exception exc2)
		{
			
		}
		
		// Each context field is cleared only if its channel was obtained and closed.
		if(primaryChannel != null)
		{
			primaryChannel.close();
			primaryContext = null;
		}
		
		if(backupChannel != null)
		{
			backupChannel.close();
			secondaryContext = null;
		}
		
		if(this.messageQueue != null)
		{
			//We're closing out the stream and message queue
			this.messageQueue.close();
			this.messageQueue  = null;
		}
		
		synchronized(buffer)
		{
			buffer.clear();
		}
		
		// Deregisters the session from the command handler last, after its channels and queues are
		// gone.
		this.getCommandHandler().removeSession(this);
	}
	
	/**
	 * Setting stopped before wakeUp lets a dispatcher thread blocked in a wait see the flag as
	 * soon as it resumes.
	 */
	public final void releaseResources()
	{
        if(this.outboundQueue != null)
        {
            this.outboundQueue.stopped = true;
            this.outboundQueue.wakeUp();
        }

        if(this.inboundQueue != null)
        {
            this.inboundQueue.stopped = true;
            this.inboundQueue.wakeUp();
        }

        if(this.upstreamHandler != null)
        {
            this.upstreamHandler.closeOutbound();
        }

		if(this.messageQueue != null)
		{
			this.messageQueue.close();
			this.messageQueue = null;
		}
	}
	
	@Override
	public final void sendMessage(final String payload)
	{
		try
		{
			// Exceptions from enqueue are swallowed, so the caller gets no sign of a failed
			// enqueue.
			this.outboundQueue.enqueue(payload);	
		}
		catch(final Exception exc)
		{
			
		}
	}
	
	public final ChannelHandlerContext getActiveContext()
	{
		return this.activeContext;
	}
	
	/**
	 * A null activeContext throws inside the try and yields false, as does a closed or unwritable
	 * channel or no waiting poll.
	 */
	public final boolean isReady()
	{
		boolean waiting = false;
		synchronized(lock)
		{
			waiting = pollWaiting;
		}
		
		try
		{
			return(activeContext.getChannel().isOpen() &&
			activeContext.getChannel().isWritable() &&
			waiting);
		}
		catch(Exception exc3)
		{
			//Channel open or write activity is not available
			return false;
		}
	}
	
	/**
	 * Like isReady but ignores writability, reporting only that an open channel holds an
	 * unanswered poll.
	 */
	public final boolean hasWaitingPoll()
	{
		boolean waiting = false;
		synchronized(lock)
		{
			waiting = pollWaiting;
		}
		
		try
		{
			return(activeContext.getChannel().isOpen() &&
			waiting);
		}
		catch(Exception exc3)
		{
			//Channel open or write activity is not available
			return false;
		}
	}
}
