/*
 * Forwards encode to a wrapped OneToOneEncoder; because it lives in the same package, it can call
 * that encoder's protected encode and exposes it as a public method.
 */
package org.jboss.netty.handler.codec.oneone;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

public class OneToOneEncoderCaller extends OneToOneEncoder
{
	OneToOneEncoder encoder = null;
	public OneToOneEncoderCaller(OneToOneEncoder encoder)
	{
		this.encoder = encoder;
	}
	@Override
	public Object encode(ChannelHandlerContext ctx, Channel ch, Object msg)
			throws Exception
	{
		return this.encoder.encode(ctx, ch, msg);
	}

}
