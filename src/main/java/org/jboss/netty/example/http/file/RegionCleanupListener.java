package org.jboss.netty.example.http.file;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.FileRegion;

final class RegionCleanupListener implements ChannelFutureListener {
	private final FileRegion region;

	RegionCleanupListener(FileRegion region) {
		this.region = region;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		region.releaseExternalResources();
	}
}
