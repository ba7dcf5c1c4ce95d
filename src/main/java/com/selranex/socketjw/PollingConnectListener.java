package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class PollingConnectListener implements ChannelFutureListener {
	private StreamingSession session = null;
	PollingConnectListener(StreamingSession session)
	{
		this.session = session;
	}
	@Override
	public final void operationComplete(ChannelFuture future) {
		if (future.isSuccess())
		{
			synchronized (session.outLock)
			{
				if (session.spare != null)
				{
					while (session.spare.size() > 0)
					{
						ChannelBuffer tempBuffer = null;
						synchronized (session)
						{
							tempBuffer = (ChannelBuffer)session.spare.removeFirst();
						}
						session.outboundChannel.write(tempBuffer);
					}
					session.spare.clear();
					session.spare = null;
				}
				session.flushPending = true;
				ChannelUtil.setReadable(session.channel, true);
				session.counter = 1;
			}		
		}
		else
		{
			System.out.println("Jwwebsockify connect failed, send back to close socket!");
			session.counter = 0;
			session.flusher = null;
			session.streamHandler.enqueue("W.aS();");
			if (session.spare != null)
			{
				session.spare.clear();
				session.spare = null;
			}
		}
	}
}
