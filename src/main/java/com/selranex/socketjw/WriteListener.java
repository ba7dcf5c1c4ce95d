/*
 * Handles the outcome of the backend connection attempt for a ProxyConnector. On success it marks
 * the backend connected and takes the client data accumulated so far. It may prefix a
 * connection-info header, counts the bytes and writes them to the backend, then re-enables reading
 * on the client channel. On failure it marks the exception handled and, if the connector is not
 * closed, sends a server-unavailable reply to the client. Both references are cleared afterwards,
 * so a repeated call does nothing.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

final class WriteListener implements ChannelFutureListener
{
	private ProxyConnector connector;
	private boolean skipHeader;
	private ChannelHandlerContext context;
	
	WriteListener(ProxyConnector connector, MessageEvent e, boolean skipHeader, ChannelHandlerContext context)
	{
		this.connector = connector;
		this.skipHeader = skipHeader;
		this.context = context;
	}

	@Override
	public final void operationComplete(ChannelFuture future) 
	{
		byte data[];
		
		if (connector == null) return;
		
		if (future.isSuccess())
		{
			synchronized (connector.lock)
			{
				connector.setBackendConnected(true);
				
				if (connector.pathIndex != 0) connector.accumulate(null, true);
				data = connector.accumulate(null, false);
				
				if (!skipHeader)
				{
					CustomPipeline pipeline = (CustomPipeline) context.getPipeline();

					String id = pipeline.remoteAddress + "," + pipeline.localAddress + "," + pipeline.pipeName 
							+ "," + pipeline.tag + pipeline.label + "(#)";
					
					// prepend the connection info header to the first data sent to the backend
					if (!NSIOServer.disableIpBalanceHeader && id != null && pipeline.active)
					{
						id = "SJW" + id;
						byte idBytes[];
						
						try
						{
							// Cp1252 gives one byte per character; if that charset is unavailable,
							// the platform default is used.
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
				
				FlowPipeline backendPipeline = (FlowPipeline) connector.backendChannel.getPipeline();
				
				// Pending bytes are counted before the write so that the backend handler's
				// writeComplete decrement matches them.
				backendPipeline.addPendingBytes(data.length);
				connector.backendChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data));
				connector.setWritten(true);
			}
			// Client reading is re-enabled only after the accumulated data has been queued to the
			// backend.
			synchronized (connector.clientChannel.getPipeline())
			{
				ChannelUtil.setReadableSync(connector.clientChannel, true, connector.lock);
			}
		}
		else
		{
			synchronized (connector.lock)
			{
				connector.setExceptionHandled(true);
			}
			
			boolean closed = connector.closed;
			
			if (!closed)
			{
				synchronized (connector)
				{
					connector.keepOpen = true;
					closed = connector.closed;
				}
			}
			try
			{
				if (!closed && connector.clientChannel.isOpen())
				{
					ProxyConnector.sendServerUnavailable(null, connector.clientChannel, 
							connector.targetHost, connector.targetPort);
				}
			}
			catch (Exception ee) {}
		}
		
		connector = null;
		context = null;
	}
}
