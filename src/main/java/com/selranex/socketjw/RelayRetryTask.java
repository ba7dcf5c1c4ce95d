package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class RelayRetryTask implements Runnable {
	private RelayPeer relay;
	private ChannelHandlerContext context;
	private int retries = 0;
	RelayRetryTask(RelayPeer relay, ChannelHandlerContext context, int retries) {
		this.relay = relay;
		this.context = context;
		this.retries = retries;
	}
	@Override
	public final void run() {
		if (!relay.inboundQueue.running)
			return;
		if (retries < 10)
		{
			retries++;
			while (context.getChannel().isOpen() && relay.responding == false) {
				relay.responding = true;
			}
			try { Thread.sleep(3000); }catch(Exception ex) {}
			ChannelUtil.setReadableSync(context.getChannel(),true,relay.outboundLock);
			if (relay.upstreamHandler != null)
			{
				if (relay.outboundChannel.isOpen())
				{
					if (relay.inboundQueue.pendingBytes < 50000)
					{
						if (relay.channel.isWritable()){
							ChannelUtil.setReadableSync(relay.outboundChannel, true, relay.outboundLock);
						}
					}
				}
			}
			relay.outboundQueue.wakeUp();
			relay.inboundQueue.wakeUp();
			if (!relay.responding)
			{
				if (retries < 10) {
					new Thread(new RelayRetryTask(relay, context, retries)).start();
				}
			}
		}
	}
}
