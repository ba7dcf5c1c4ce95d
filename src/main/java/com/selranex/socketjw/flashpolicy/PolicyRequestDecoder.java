/*
 * Reads exactly as many bytes as the policy request string and passes them on only if they match
 * it; any other bytes close the connection.
 */
package com.selranex.socketjw.flashpolicy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.util.CharsetUtil;

public final class PolicyRequestDecoder extends ReplayingDecoder {

    private static ChannelBuffer POLICY_REQUEST = ChannelBuffers.copiedBuffer("<policy-file-request/>", CharsetUtil.US_ASCII);
    
    @Override
    protected final Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, Enum state) {
        // If fewer bytes have arrived, ReplayingDecoder rewinds and calls decode again when more
        // come in, so no length check is needed.
        ChannelBuffer request = buffer.readBytes(POLICY_REQUEST.readableBytes());

        if (request.equals(POLICY_REQUEST)) {
            return request;
        } else {
            if (channel.isConnected()) {
                channel.close();
            }
            return null;
        }
    }
}
