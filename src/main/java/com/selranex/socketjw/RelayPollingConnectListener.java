package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class RelayPollingConnectListener implements ChannelFutureListener {
	private RelayPollingSession session = null;
	RelayPollingConnectListener(RelayPollingSession session)
	{
		this.session = session;
	}
	@Override
	public final void operationComplete(ChannelFuture future) {
		if (future.isSuccess())
		{
			synchronized (session.outboundLock)
			{
				if (session.pendingBuffers != null)
				{
					while (session.pendingBuffers.size() > 0)
					{
						ChannelBuffer buffer = null;
						synchronized (session)
						{
							buffer = (ChannelBuffer)session.pendingBuffers.removeFirst();
						}
						session.outboundChannel.write(buffer);
					}
					session.pendingBuffers.clear();
					session.pendingBuffers = null;
				}
				session.outboundConnected = true;
				ChannelUtil.setReadable(session.channel, true);
				session.connectState = 1;
			}		
		}
		else
		{
			System.out.println("Jwwebsockify connect failed, send back to close socket!");
			session.connectState = 0;
			session.upstreamHandler = null;
			session.inboundQueue.enqueue("W.aS();");
			if (session.pendingBuffers != null)
			{
				session.pendingBuffers.clear();
				session.pendingBuffers = null;
			}
		}
	}
}
