package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

final class ProxyPipelineFactory implements ChannelPipelineFactory {
	// ClientBootstrap.connect asks again for the pipeline the caller has already filled
	private final FlowPipeline pipeline = new FlowPipeline();

	@Override
	public final ChannelPipeline getPipeline() {
		return pipeline;
	}
}
