package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.example.http.file.StaticFileHandler;

// writes what ProxyHandler buffered while connecting, or answers 500 when the target cannot be reached
final class ConnectListener implements ChannelFutureListener {
	private ProxyHandler ph;

	ConnectListener(ProxyHandler ph, MessageEvent e) {
		this.ph = ph;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		if (ph == null) return;
		if (future.isSuccess()) {
			synchronized (ph.lock) {
				if (ph.pathIndex != 0) ph.bufferBytes(null, true);
				byte[] data = ph.bufferBytes(null, false);
				FlowPipeline outboundPipe = (FlowPipeline) ph.outboundChannel.getPipeline();
				outboundPipe.addPendingBytes(data.length);
				ph.outboundChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data));
				ph.written = true;
				// the handed-over request is on its way: a later request on this connection is routed again
				ph.httpEnabled = false;
			}
			synchronized (ph.inboundChannel.getPipeline()) {
				ChannelUtil.setReadableSync(ph.inboundChannel, true, ph.lock);
			}
		} else {
			boolean aborted;
			synchronized (ph) {
				ph.detached = true;
				aborted = ph.aborted;
			}
			try {
				if (!aborted && ph.inboundChannel.isOpen())
					StaticFileHandler.sendServerUnavailable(null, ph.inboundChannel, ph.targetHost, ph.targetPort);
			} catch (Exception ee) {}
		}
		ph = null;
	}
}
