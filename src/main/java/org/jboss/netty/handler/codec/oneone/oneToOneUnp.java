package org.jboss.netty.handler.codec.oneone;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

public class oneToOneUnp extends OneToOneEncoder
{
	OneToOneEncoder enc = null;
	public oneToOneUnp(OneToOneEncoder encArg)
	{
		enc = encArg;
	}
	@Override
	public Object encode(ChannelHandlerContext ctx, Channel ch, Object msg)
			throws Exception
	{
		return this.enc.encode(ctx, ch, msg);
	}

}
