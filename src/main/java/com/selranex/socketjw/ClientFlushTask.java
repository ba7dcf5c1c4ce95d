package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class ClientFlushTask implements Runnable {
	private ChannelHandlerContext context;
	private ClientSession client;
	ClientFlushTask(ChannelHandlerContext context, ClientSession client) {
		this.context = context;
		this.client = client;
	}
	@Override
	public final void run() {
		try {
			if (this.client instanceof PollingSession) {
				PollingSession session = ((PollingSession)client);
				session.drain(true, false);
				session.getOutput().resume(2);
			}
			else if (this.client instanceof RelayPollingSession) {
				RelayPollingSession session = ((RelayPollingSession)client);
				if (context.getChannel().isWritable())
				{
					if (session.outboundChannel != null)
						ChannelUtil.setReadableSync(session.outboundChannel, true, session.outboundLock);
				}
				session.outboundQueue.wakeUp();
				session.inboundQueue.wakeUp();
			}
			else if (this.client instanceof RelayPeer) {
				RelayPeer peer = (RelayPeer)this.client;
				if (context.getChannel().isWritable())
				{
					if (peer.outboundChannel != null)
						ChannelUtil.setReadableSync(peer.outboundChannel, true, peer.outboundLock);
				}
				peer.outboundQueue.wakeUp();
				peer.inboundQueue.wakeUp();
			}
		} catch (Exception ignore) {}
		context = null;
		client = null;
	}
}
