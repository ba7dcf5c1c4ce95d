/*
 * Builds a fresh pipeline for each connection with the request decoder ahead of the response
 * handler, so the handler only receives a request that matched.
 */
package com.selranex.socketjw.flashpolicy;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public final class PolicyPipelineFactory implements ChannelPipelineFactory {
    
	@Override
    public final ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new PolicyRequestDecoder());
        pipeline.addLast("handler", new PolicyResponseHandler());
        return pipeline;
    }
}
