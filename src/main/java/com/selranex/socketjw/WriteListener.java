package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

final class WriteListener implements ChannelFutureListener
{
	private ProxyConnector session;
	private boolean skipHeader;
	private ChannelHandlerContext context;
	
	WriteListener(ProxyConnector session, MessageEvent e, boolean skipHeader, ChannelHandlerContext context)
	{
		this.session = session;
		this.skipHeader = skipHeader;
		this.context = context;
	}

	@Override
	public final void operationComplete(ChannelFuture future) 
	{
		byte data[];
		
		if (session == null) return;
		
		if (future.isSuccess())
		{
			synchronized (session.lock)
			{
				session.setBackendConnected(true);
				
				if (session.pathIndex != 0) session.accumulate(null, true);
				data = session.accumulate(null, false);
				
				if (!skipHeader)
				{
					CustomPipeline cp = (CustomPipeline) context.getPipeline();

					String id = cp.remoteAddress + "," + cp.localAddress + "," + cp.pipeName 
							+ "," + cp.tag + cp.label + "(#)";
					
					// prepend the connection info header to the first data sent to the backend
					if (!NSIOServer.disableIpBalanceHeader && id != null && cp.active)
					{
						id = "SJW" + id;
						byte idBytes[];
						
						try
						{
							idBytes = id.getBytes("Cp1252");
						}
						catch (Exception e)
						{
							idBytes = id.getBytes();
						}
						if (idBytes.length > 3)
						{
							byte newData[] = new byte[idBytes.length + data.length];
							
							System.arraycopy(idBytes, 0, newData, 0, idBytes.length);
							System.arraycopy(data, 0, newData, idBytes.length, data.length);
							data = newData;
						}
					}
				}
				
				FlowPipeline fp = (FlowPipeline) session.backendChannel.getPipeline();
				
				fp.addPendingBytes(data.length);
				session.backendChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data));
				session.setWritten(true);
			}
			synchronized (session.clientChannel.getPipeline())
			{
				ChannelUtil.setReadableSync(session.clientChannel, true, session.lock);
			}
		}
		else
		{
			synchronized (session.lock)
			{
				session.setExceptionHandled(true);
			}
			
			boolean closed = session.closed;
			
			if (!closed)
			{
				synchronized (session)
				{
					session.keepOpen = true;
					closed = session.closed;
				}
			}
			try
			{
				if (!closed && session.clientChannel.isOpen())
				{
					ProxyConnector.sendServerUnavailable(null, session.clientChannel, 
							session.targetHost, session.targetPort);
				}
			}
			catch (Exception ee) {}
		}
		
		session = null;
		context = null;
	}
}
