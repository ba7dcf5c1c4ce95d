package org.jboss.netty.example.http.file;

import java.io.RandomAccessFile;
import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

// Streams a file (or the range start..end) after its headers, driven by write completions:
// timer stays null, so channelInterestChanged kicks a stalled transfer with resume(0, -1).
final class FileTransfer extends ScheduledTransfer {
	static final int CHUNK_SIZE = 64 * 1024;

	private final HttpRequest request;
	private final StaticFileHandler handler;
	private final RandomAccessFile raf;
	private final Channel channel;
	private long position;
	private final long end;
	private ChannelFuture lastFuture = null;
	private volatile boolean finished = false;

	FileTransfer(HttpRequest request, ChannelFuture headerFuture, ByteRange range, long fileLength, StaticFileHandler handler, RandomAccessFile raf, ChannelHandlerContext ctx) {
		this.request = request;
		this.handler = handler;
		this.raf = raf;
		this.channel = ctx.getChannel();
		if (range == null) {
			this.position = 0;
			this.end = fileLength - 1;
		} else {
			this.position = range.start;
			this.end = range.end;
		}
		this.lastFuture = headerFuture;
		this.stalled = false;
		headerFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					send();
				} else {
					cancel();
				}
			}
		});
	}

	// Only used when a Timer drives the transfer: a fresh one-shot task that resumes sending.
	@Override
	final void reset() {
		task = new TimerTask() {
			@Override
			public void run() {
				cancel();
				send();
			}
		};
	}

	// Kick a transfer that stopped because the channel was not writable.
	@Override
	final void resume(int written, int delta) {
		synchronized (lock) {
			if (!stalled || finished) {
				return;
			}
			stalled = false;
		}
		send();
	}

	final void cancel() {
		synchronized (lock) {
			finished = true;
			stalled = false;
			if (task != null) {
				try {
					task.cancel();
				} catch (Exception ex) {
				}
			}
		}
		closeFile();
	}

	private void closeFile() {
		try {
			raf.close();
		} catch (Exception ex) {
		}
	}

	// Runs in one thread at a time: the header listener starts it once, later only the
	// thread that clears "stalled" in resume() enters it.
	private void send() {
		try {
			while (!finished) {
				if (!channel.isConnected()) {
					cancel();
					return;
				}
				ChannelFuture f = lastFuture;
				if (!channel.isWritable() && f != null && !f.isDone()) {
					synchronized (lock) {
						if (finished) {
							return;
						}
						stalled = true;
					}
					// Resume when the last chunk has been written (or when the channel becomes writable).
					f.addListener(new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future) {
							resume(0, -1);
						}
					});
					return;
				}

				long remaining = end - position + 1;
				int size = (int) Math.min(CHUNK_SIZE, remaining);
				byte[] data = new byte[size];
				synchronized (lock) {
					if (finished) {
						return;
					}
					raf.seek(position);
					raf.readFully(data);
				}
				position += size;
				lastFuture = channel.write(ChannelBuffers.wrappedBuffer(data));

				if (position > end) {
					finish();
					return;
				}
			}
		} catch (Exception ex) {
			if (!finished) {
				System.out.println("File transfer failed: " + ex);
				cancel();
				StaticFileHandler.closeGracefully(channel);
			}
		}
	}

	private void finish() {
		synchronized (lock) {
			finished = true;
			stalled = false;
		}
		closeFile();
		if (!HttpHeaders.isKeepAlive(request)) {
			if (lastFuture != null) {
				lastFuture.addListener(ChannelFutureListener.CLOSE);
			} else {
				StaticFileHandler.closeGracefully(channel);
			}
		}
	}
}
