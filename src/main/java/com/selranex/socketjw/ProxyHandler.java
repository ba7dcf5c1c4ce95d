/*
 * Relays one client connection to a backend, sitting as an upstream handler on the inbound
 * pipeline. Each message is first joined with any held SSL fragment shorter than two bytes. It is
 * then checked for an HTTP request whose first path segment is cut out; depending on the detected
 * request type and httpEnabled, the handler may instead swap itself out of the pipeline for a
 * ProxyConnector or an HTTP command stack and re-send the message. Otherwise bytes collect in
 * buffered until drained is set, while the first message starts a BackendConnectTask; later
 * messages go straight to outboundChannel. FlowPipeline pending-byte counters throttle reads in
 * both directions, and the aborted and exceptionHandled flags make teardown run once.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.example.http.file.StaticFileHandler;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

public final class ProxyHandler extends SimpleChannelUpstreamHandler  {
	private String requestPath="";
	private int protocol=0;
	/**
	 * 1 while a sub-two-byte SSL fragment is held in pendingBuffer waiting for more data, 0
	 * otherwise; read and set through pendingState(int).
	 */
	private volatile int pendingState=0;
	private ChannelBuffer pendingBuffer=null;
	private boolean ssl=false;
	/**
	 * active is read and cleared under lock; once false, flushPending no longer throttles the
	 * inbound side or sets written.
	 */
	volatile boolean active=true,written=false,httpEnabled=true,attachmentEnabled=true;
	private volatile boolean exceptionHandled=false;
	private String attachmentName="";
	
	String targetHost=null;
	int targetPort, pathIndex=0;
	Object lock = new Object();
	/**
	 * addressKey is the local port plus a colon, prefixed with "SSL:" on TLS listeners;
	 * connectUpstream uses it to pick a client channel factory per listener and target.
	 */
	private String addressKey="",localPort="";
	Channel outboundChannel = null,inboundChannel=null;
	private volatile boolean connecting=false;
	/**
	 * drained turns true once bufferBytes(null, false) has handed over the buffered bytes;
	 * messageReceived then writes straight to outboundChannel.
	 */
	volatile boolean drained=false, closing=false;
	/**
	 * Bytes received before the backend connection is ready, grown by copying on each append.
	 */
	private volatile byte[] buffered=null,spareBuffer=null;
	public volatile boolean aborted=false,detached=false;
	FragmentFlushScheduler flushScheduler=null;
	
	private ProxyHandler(Channel inbound, String target, int port,int pathIndex)  {
		inboundChannel = inbound;
		this.targetHost = target; this.targetPort = port; this.pathIndex=pathIndex;
		if (inboundChannel.getPipeline().get(SslHandler.class) != null) ssl=true;
		try {
			if (inboundChannel.isOpen()) {
				// Any failure here, such as a null local address, leaves localPort and addressKey
				// as empty strings.
				localPort = "" + ((InetSocketAddress) inboundChannel.getLocalAddress()).getPort(); addressKey = localPort+":";
				if (ssl==true) addressKey="SSL:" + addressKey;
			} 
		} catch(Exception ex) {}
	}
	
	/**
	 * fwSocks is not used here; this form turns off the attachment header rewrite.
	 */
	public ProxyHandler(Channel inbound, String target, int port,int pathIndex, boolean http, boolean fwSocks)  {
		this(inbound, target, port, pathIndex);httpEnabled=http;attachmentEnabled=false;
	}
	
	/**
	 * attachment becomes the filename that rewriteHeaders puts in a Content-Disposition header,
	 * once.
	 */
	public ProxyHandler(Channel inbound, String target, int port,int pathIndex, boolean http, boolean fwSocks,  String attachment)  {
		this(inbound, target, port,pathIndex); httpEnabled=http;attachmentEnabled=true;attachmentName=attachment;
	}
	
	/**
	 * Writes a held SSL fragment to the backend and clears pendingState; callers hold the flush
	 * scheduler's monitor, except in channelClosed.
	 */
	public static void flushPending(ProxyHandler ph) {
		ChannelBuffer held=ph.pendingBuffer;
		ph.pendingBuffer=null;ph.pendingState=0; boolean activeNow=true;
		if (held != null) {
			if (ph.outboundChannel !=null && ph.outboundChannel.isOpen()) {
				synchronized (ph.lock) {activeNow=ph.active;}
				FlowPipeline outboundPipe=(FlowPipeline)ph.outboundChannel.getPipeline();
				// The count is raised before the write so writeComplete on the outbound side can
				// lower it again.
				outboundPipe.addPendingBytes(held.readableBytes());
				ph.outboundChannel.write(held);
				if (activeNow) {
					// Checked twice, once outside and once inside the pipeline monitor, so two
					// threads cannot both change inbound readability on a stale count.
					if (outboundPipe.pendingBytes()>=NSIOServer.maxBufferSize) {
						FlowPipeline inboundPipe=(FlowPipeline)ph.inboundChannel.getPipeline();
						synchronized(inboundPipe) {
							if (inboundPipe.isReadEnabled()==true && outboundPipe.pendingBytes()>=NSIOServer.maxBufferSize) {inboundPipe.setReadEnabled(false); ph.inboundChannel.setReadable(false);}							
						} 
					}
					ph.written = true;
				} 
			}
		}
	}
	
	/**
	 * Synchronized, so appends, the final drain and compaction of buffered never interleave.
	 */
	public final synchronized byte[] bufferBytes(ChannelBuffer m, boolean compacting) {
		if (compacting) {
			// Compaction cuts the first path segment from the buffered request using the same scan
			// as messageReceived; it is a no-op unless the web server is enabled.
			if (NSIOServer.webServerEnabled==false) return null;
			// A negative pathIndex holds -pos of the space that ended the path, so -(-9)-1 gives
			// 8, the last byte of the segment.
			if (pathIndex<0)
				pathIndex=-pathIndex-1;
			int segmentStart, segmentEnd=pathIndex;
			// Search back from the path start for the space before the host part
			for (segmentStart=pathIndex; segmentStart!=0; segmentStart--) {
				if ((char)this.buffered[segmentStart]==32) {
					// segmentStart skips the space and the leading slash, so for "GET /abc/rest"
					// the removed range is offsets 5 to 8, "abc/".
					segmentStart+=2;
					break;
				}
			}
			// The range segmentStart..segmentEnd is inclusive, hence the extra -1 in the new
			// length.
			byte[] clean = new byte[buffered.length-(segmentEnd-segmentStart)-1];
			for (int i=0;i!=segmentStart;i++) {
				clean[i]=buffered[i];
			}
			for (int i=segmentEnd+1;i<buffered.length;i++) {
				clean[segmentStart]=buffered[i];
				segmentStart++;
			}
			buffered=clean;
			return null;
		}
		// A null message is the drain request: it marks drained and returns a copy of everything
		// buffered.
		if (m==null) {
			drained=true;
			byte[] data = new byte[this.buffered.length];
			System.arraycopy(this.buffered, 0, data, 0, this.buffered.length);
			this.buffered=null;
			return data;
		}
		int length = m.readableBytes();
		if (this.buffered!=null) {
			byte[] data = new byte[this.buffered.length+length];
			System.arraycopy(buffered, 0, data, 0, this.buffered.length);
			// getBytes with an explicit index leaves the reader index of m untouched.
			m.getBytes(m.readerIndex(), data, this.buffered.length, length);
			buffered=data;
		} else {
			byte[] data = new byte[length]; m.getBytes(m.readerIndex(), data, 0, length);this.buffered=data;
		}
		return null;
	}

	/**
	 * -100 is a sentinel meaning read only; any other value is stored and returned.
	 */
	private synchronized int pendingState(int newValue) {
		if (newValue == -100) return pendingState;
		pendingState=newValue;return newValue;
	}
		
	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer m=(ChannelBuffer)e.getMessage();
		int length = m.readableBytes();
		if (ssl==true) {
			// A fragment of zero or one byte is held rather than inspected, since HTTP detection
			// needs at least two bytes.
			if (length<2) {
				if (pendingBuffer == null) {
					// The scheduler is created lazily with a second check inside
					// synchronized(this), so a concurrent abort cannot leave a fresh scheduler
					// behind.
					if (flushScheduler==null) synchronized(this) {if (flushScheduler==null && aborted==false) flushScheduler=new FragmentFlushScheduler(this);}
					synchronized(flushScheduler) {
						pendingBuffer=m;
						pendingState(1);
						flushScheduler.schedule();
					}
					return;
				} else {
					synchronized(flushScheduler) {
						flushScheduler.cancel();
						// The held fragment is placed before the new data, so the backend sees the
						// bytes in arrival order.
						m=ChannelBuffers.copiedBuffer(pendingBuffer,m);
						pendingState(0); pendingBuffer=null;
					}
					length = m.readableBytes();
				}
			} else {	
				// A full-size message arriving while a fragment is held has the fragment prepended
				// and the timer cancelled.
				if (pendingState(-100)==1) {
					synchronized(flushScheduler) {
						flushScheduler.cancel();
						pendingState(0);
						if (pendingBuffer!=null) m=ChannelBuffers.copiedBuffer(pendingBuffer,m);
						pendingBuffer=null;
					}
					length=m.readableBytes();
				}
			}
		}
		short b, b1, b5=-1, b6=-1, b7=-1;
		// HTTP handling only runs when ProxyUtil.isHttpRequest accepts the first two bytes.
		if (length > 1 && ProxyUtil.isHttpRequest(b = m.getUnsignedByte(m.readerIndex()), b1 = m.getUnsignedByte(m.readerIndex() + 1),m) == true) {
			final ChannelBuffer plainMessage=m;
			int rawPathIndex=0;
			// Offsets 5 to 7 feed detectRequestType; a missing byte stays -1.
			if (length > 5) b5 = m.getUnsignedByte(m.readerIndex() + 5);
			if (length > 6) b6 = m.getUnsignedByte(m.readerIndex() + 6);
			if (length > 7) b7 = m.getUnsignedByte(m.readerIndex() + 7);
			if ((protocol=ProxyUtil.detectRequestType(b5,b6,b7)) > 0) {
				// The scan starts at offset 8 when the first byte is 80, else at 7. For "GET /abcd
				// HTTP/1.1" it collects "cd" into requestPath and stops at the space at offset 9.
				int pos = (b==80) ? 8 : 7; requestPath="";
				for (;pos<length;) {b = m.getUnsignedByte(m.readerIndex() + pos);
					if (b==47) {pathIndex=pos;break;}
					// A space before any slash means the first segment has no trailing slash; with
					// redirects on, the bytes three before requestPath plus requestPath and "/"
					// form the target, "/abcd/" in the example.
					if (b==32) {
						this.pathIndex=-pos; 
						if (NSIOServer.disableThirdPermMoved==false) {
							StaticFileHandler.sendRedirect(ctx,""+(char)m.getUnsignedByte(m.readerIndex()+pos-requestPath.length()-3)+(char)m.getUnsignedByte(m.readerIndex()+pos-requestPath.length()-2)+
								(char)m.getUnsignedByte(m.readerIndex()+pos-requestPath.length()-1)+ requestPath+"/");
							return;
						} else 
							break;
					}
					requestPath = requestPath + (char)b;pos++;
				}
				// No slash or space within the message means the request line is incomplete, and
				// the connection is closed.
				if (pos>=length) {
					if (e.getChannel().isConnected()) e.getChannel().close();
					return;
				}
				// rawPathIndex keeps the signed value, so ProxyConnector can tell a slash-ended
				// segment from a space-ended one.
				rawPathIndex=pathIndex;
				if (pathIndex<0)
					pathIndex=-pathIndex-1;
				byte[] data=new byte[m.readableBytes()];
				m.getBytes(m.readerIndex(), data);
				int segmentStart, segmentEnd=pathIndex;
				// Search back from the path start for the space before the host part
				for (segmentStart=pathIndex; segmentStart!=0; segmentStart--) {
					if ((char)data[segmentStart]==32) {
						segmentStart+=2;
						break;
					}
				}
				// Example: "GET /abc/rest HTTP/1.1" with the slash at 8 yields "GET /rest
				// HTTP/1.1"; with the slash missing and redirects off, "GET /abcd HTTP/1.1" yields
				// "GET / HTTP/1.1".
				byte[] clean = new byte[data.length-(segmentEnd-segmentStart)-1];
				for (int i2=0;i2!=segmentStart;i2++) {
					clean[i2]=data[i2];
				}
				for (int i2=segmentEnd+1;i2<data.length;i2++) {
					clean[segmentStart]=data[i2];
					segmentStart++;
				}
				m=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, clean);
				// The offset bytes are read again from the shortened request, so the socket.io
				// check below sees the path with the segment already removed.
				length=m.readableBytes();b5 = -1;b6 = -1;b7 = -1;
				if (length > 5) b5 = m.getUnsignedByte(m.readerIndex() + 5);
				if (length > 6) b6 = m.getUnsignedByte(m.readerIndex() + 6);
				if (length > 7) b7 = m.getUnsignedByte(m.readerIndex() + 7);
				pathIndex=0;
				// Type 2 hands the connection to a ProxyConnector for the main host's HTTP port.
				// This handler first stops, flushes and closes its own backend side so no buffered
				// bytes are lost or left open.
				if (protocol==2) {
					synchronized(lock) {active=false;}
					synchronized(this) {aborted=true;}
					if (flushScheduler!=null)  {
						flushScheduler.stop();
						if (pendingBuffer!=null) {
							synchronized(flushScheduler) {flushPending(this);}
						}
						flushScheduler=null;
					}
					if (outboundChannel != null) {
						closeChannel(outboundChannel);
					}
					ctx.setAttachment(null);
					ctx.getChannel().setAttachment(null);
					final ChannelPipeline cp = ctx.getPipeline();
					if (cp.get("handler") != null) {cp.remove("handler");}
					if (cp.get("decoder") != null) {cp.remove("decoder");}
					if (cp.get("aggregator") != null) {cp.remove("aggregator");}
					if (cp.get("encoder") != null) {cp.remove("encoder");}
					if (cp.get("deflater") != null) {cp.remove("deflater");}
					if (cp.get("wsencoder") != null) {cp.remove("wsencoder");}
					if (cp.get("wsdecoder") != null) {cp.remove("wsdecoder");}
					if (cp.get("ws-encoder") != null) {cp.remove("ws-encoder");}
					if (cp.get("ws-decoder") != null) {cp.remove("ws-decoder");}
					if (cp.get("handler5") != null) {cp.remove("handler5");}
					// The new handler gets the unstripped request plus rawPathIndex, and reads
					// stay off until that handler turns them back on.
					cp.addLast("handler", new ProxyConnector(ctx.getChannel(),NSIOServer.mainHost, NSIOServer.httpPort,rawPathIndex));
					cp.remove(this);
					e = new UpstreamMessageEvent(e.getChannel(), plainMessage, e.getRemoteAddress());
					ChannelUtil.setReadableSync(ctx.getChannel(),false,lock);
					ctx.sendUpstream(e);
					return;
				}
			}

			boolean httpOn;
			synchronized(lock) {httpOn=httpEnabled;}
			// With HTTP relaying turned off, the request is served locally instead of forwarded,
			// using the same teardown as above.
			if (httpOn==false) {
				synchronized(lock) {active=false;}
				synchronized(this) {aborted=true;}
				if (flushScheduler!=null) {
					flushScheduler.stop();
					if (pendingBuffer!=null) {
						synchronized(flushScheduler) {flushPending(this);}
					}
					flushScheduler=null;
				}
				if (outboundChannel != null) { closeChannel(outboundChannel);}
				ctx.setAttachment(null);
				ctx.getChannel().setAttachment(null);
				final ChannelPipeline cp = ctx.getPipeline();
				boolean socketIo=false;
				// Check for a "socket.io/" path (also with ',' or '_' in place of '.')
				if ((b5==115 && b6==111 && b7==99)) {
					int rIndex=m.readerIndex();
					if (length>14) {
						short b8=m.getUnsignedByte(rIndex+8);
						short b9=m.getUnsignedByte(rIndex+9);
						short b10=m.getUnsignedByte(rIndex+10);
						short b11=m.getUnsignedByte(rIndex+11);
						short b12=m.getUnsignedByte(rIndex+12);
						short b13=m.getUnsignedByte(rIndex+13);
						short b14=m.getUnsignedByte(rIndex+14);
						if (b8=='k' && b9=='e' && b10=='t' && b12=='i' && b13=='o' && b14=='/' && (b11=='.' || b11==','||b11=='_'))
							socketIo=true;
					}
				} else if (b6==115 && b7==111 && (length>8 ? m.getUnsignedByte(m.readerIndex()+8) : -1)==99) {
					int rIndex=m.readerIndex();
					if (length>15) {
						short b9=m.getUnsignedByte(rIndex+9);
						short b10=m.getUnsignedByte(rIndex+10);
						short b11=m.getUnsignedByte(rIndex+11);
						short b12=m.getUnsignedByte(rIndex+12);
						short b13=m.getUnsignedByte(rIndex+13);
						short b14=m.getUnsignedByte(rIndex+14);
						short b15=m.getUnsignedByte(rIndex+15);
						if (b9=='k' && b10=='e' && b11=='t' && b13=='i' && b14=='o' && b15=='/' && (b12=='.' || b12==','||b12=='_'))
							socketIo=true;
					}
				}
				// socket.io requests get an HTTP decoder, a 128 KiB aggregator, an encoder, a
				// compressor and the shared command handler, and are given the original request
				// bytes.
				if (socketIo==true) {
					if (cp.get("handler") != null) {cp.remove("handler");}
					if (cp.get("decoder") != null) {cp.remove("decoder");}
					if (cp.get("aggregator") != null) {cp.remove("aggregator");}
					if (cp.get("encoder") != null) {cp.remove("encoder");}
					if (cp.get("deflater") != null) {cp.remove("deflater");}
					if (cp.get("wsencoder") != null) {cp.remove("wsencoder");}
					if (cp.get("wsdecoder") != null) {cp.remove("wsdecoder");}
					if (cp.get("ws-encoder") != null) {cp.remove("ws-encoder");}
					if (cp.get("ws-decoder") != null) {cp.remove("ws-decoder");}
					if (cp.get("handler5") != null) {cp.remove("handler5");}
					cp.addLast("decoder", new HttpRequestDecoder());
					cp.addLast("aggregator", new MessageAggregator(128*1024));
					cp.addLast("encoder", new HttpResponseEncoder());
					cp.addLast("deflater", new HttpContentCompressor());
					cp.addLast("handler5", NSIOServer.commandHandler);
					cp.remove(this);
					e = new UpstreamMessageEvent(e.getChannel(), plainMessage, e.getRemoteAddress());
					ChannelUtil.setReadableSync(ctx.getChannel(),true,lock);
					ctx.sendUpstream(e);
					return;
				}
				if (cp.get("handler") != null) {cp.remove("handler");}
				if (cp.get("decoder") != null) {cp.remove("decoder");}
				if (cp.get("aggregator") != null) {cp.remove("aggregator");}
				if (cp.get("encoder") != null) {cp.remove("encoder");}
				if (cp.get("deflater") != null) {cp.remove("deflater");}
				if (cp.get("wsencoder") != null) {cp.remove("wsencoder");}
				if (cp.get("wsdecoder") != null) {cp.remove("wsdecoder");}
				if (cp.get("ws-encoder") != null) {cp.remove("ws-encoder");}
				if (cp.get("ws-decoder") != null) {cp.remove("ws-decoder");}
				if (cp.get("handler5") != null) {cp.remove("handler5");}
				// When the web server is enabled, the stripped request is sent with path index 0;
				// otherwise the original bytes are sent with rawPathIndex so the connector can do
				// the stripping.
				cp.addLast("handler", new ProxyConnector(ctx.getChannel(),NSIOServer.mainHost, NSIOServer.httpPort,NSIOServer.webServerEnabled ? 0 : rawPathIndex));
				cp.remove(this);
				e = new UpstreamMessageEvent(e.getChannel(), NSIOServer.webServerEnabled ? m : plainMessage, e.getRemoteAddress());
				ChannelUtil.setReadableSync(ctx.getChannel(),false,lock);
				ctx.sendUpstream(e);
				return;
			}
			// Without the web server the backend gets the unstripped request; with it, forward
			// headers are added unless turned off.
			if (NSIOServer.webServerEnabled==false) {
				m=plainMessage;
			} else if (NSIOServer.disableXForward==false) { 
				m=ChannelUtil.addForwardHeaders(m, ctx);
			}
		} 
		
		// Buffer incoming data until the upstream connection is ready
		if (drained==false) synchronized (lock) {
			// Checked again under lock because another thread may have drained the buffer between
			// the first check and taking the lock.
			if (drained==false) {
				if (connecting==false) {
					connecting=true;
					// Only the FlowPipeline flag is set here; the channel's own readability is not
					// changed.
					FlowPipeline pipe=((FlowPipeline)ctx.getChannel().getPipeline());
					synchronized(pipe) {
						if (pipe.isReadEnabled()==false) {
							pipe.setReadEnabled(true);
						}
					}
					bufferBytes(m,false);
					// The connect runs through the pipeline's execute rather than on this I/O
					// thread, and only once, guarded by connecting.
					e.getChannel().getPipeline().execute(new BackendConnectTask(this, e));
				} else {
					bufferBytes(m,false);
				}
				return;
			}
		}
		FlowPipeline outboundPipe=((FlowPipeline)outboundChannel.getPipeline());
		outboundPipe.addPendingBytes(m.readableBytes());
		outboundChannel.write(m);
		
		// Inbound reads pause when the backend's unsent bytes reach maxBufferSize; writeComplete
		// on the outbound side resumes them.
		if (outboundPipe.pendingBytes()>=NSIOServer.maxBufferSize) {
			final FlowPipeline inboundPipe=((FlowPipeline)ctx.getChannel().getPipeline());
			synchronized(inboundPipe) {
				if (inboundPipe.isReadEnabled()==true && outboundPipe.pendingBytes()>=NSIOServer.maxBufferSize) {inboundPipe.setReadEnabled(false); ctx.getChannel().setReadable(false);}
			}
		}
	}

	/**
	 * Sets up a client connection to targetHost:targetPort whose RelayHandler carries backend
	 * replies back to inboundChannel.
	 */
	public final void connectUpstream(MessageEvent e) {
		boolean backendSsl=false;
		// Example key: "SSL:443:backend:80" for a TLS listener on 443 forwarding to backend port
		// 80.
		ClientSocketChannelFactory factory = NSIOServer.getClientChannelFactory(addressKey+targetHost+":"+targetPort);
		ClientBootstrap bootstrap=new ClientBootstrap(factory);
		ProxyPipelineFactory pipelineFactory=new ProxyPipelineFactory();
		ChannelPipeline cp=pipelineFactory.getPipeline();
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.setOption("tcpNoDelay", true);
		// TLS clients bound for the main host's plain HTTP port are moved to altPort, but only
		// when backend SSL could be installed.
		if (NSIOServer.altPort>0) {
			if (ssl==true || ((CustomPipeline)inboundChannel.getPipeline()).label.equals(",ssl")) {
				if (backendSsl=ProxyUtil.setupBackendSsl(cp)) {
					if (targetPort==NSIOServer.httpPort && targetHost.equals(NSIOServer.mainHost)) targetPort=NSIOServer.altPort;
				}
			}
		}
		cp.addLast("handler", new RelayHandler(inboundChannel, this, backendSsl));
		
		try {
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(targetHost, targetPort));
			// outboundChannel is set before the connect finishes; ConnectListener decides what
			// happens on success or failure.
			outboundChannel = future.getChannel();
			future.addListener(new ConnectListener(this, e));
		} catch (Throwable t) {
			if (inboundChannel.isConnected()==true) inboundChannel.close(); 
		}
	}
	
	@Override
	public final void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) {}

	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx, final ChannelStateEvent e) {}
	
	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) {}

	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		// Flags are read first without locking, then re-read and set under this, so only the first
		// of competing closers tears down.
		boolean wasAborted=aborted,wasDetached=detached;FragmentFlushScheduler scheduler=flushScheduler;
		if (wasAborted==false) {
			synchronized(this) {
				wasAborted=aborted; aborted=true;
				scheduler=flushScheduler;
				wasDetached=detached;
			}
		}
		if (wasAborted==false) {
			ctx.getChannel().setAttachment(null);
			if (scheduler!=null) {
				flushScheduler.stop();
				if (pendingBuffer!=null) {
					flushPending(this);
				}
				flushScheduler=null;
			}
			// A detached handler no longer owns its backend channel and leaves it open.
			if (outboundChannel!=null && wasDetached==false) {
				boolean wasWritten=written;
				if (wasWritten==false) synchronized (lock) {wasWritten=written;}
				// When data has been sent, the backend is closed after pending writes flush;
				// otherwise it is closed at once.
				if (wasWritten==true) closeChannel(outboundChannel);
				else if (outboundChannel.isConnected()==true) outboundChannel.close();					
			}
		}
	}
		
	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		// Only the first exception is acted on, and not after the handler has been aborted.
		boolean handled=exceptionHandled, wasAborted=aborted;
		if (handled==false) synchronized(this) {handled=exceptionHandled;exceptionHandled=true;wasAborted=aborted;}
		if (handled==false && wasAborted==false) {
			if (e.getChannel().isConnected()==true) e.getChannel().close();
		}
	}

	@Override
	public final void writeComplete(final ChannelHandlerContext ctx, final WriteCompletionEvent e) {
		Channel outbound=outboundChannel;
		FlowPipeline inboundPipe=((FlowPipeline)ctx.getChannel().getPipeline());
		// Lowers the counter for client-bound bytes that the relay side raises when it writes.
		inboundPipe.removePendingBytes((int)e.getWrittenAmount());
		if (outbound!=null) {
			FlowPipeline outboundPipe=((FlowPipeline)outbound.getPipeline());
			if (inboundPipe.pendingBytes()<=NSIOServer.chunkSize) {
				synchronized(outboundPipe) {
					if (outboundPipe.isReadEnabled()==false && inboundPipe.pendingBytes()<=NSIOServer.chunkSize) {outboundPipe.setReadEnabled(true); outbound.setReadable(true);}
				}
			} else if (inboundPipe.pendingBytes()>=NSIOServer.maxBufferSize) {
				synchronized(outboundPipe) {
					if (inboundPipe.pendingBytes()>=NSIOServer.maxBufferSize && outboundPipe.isReadEnabled()==true) {outboundPipe.setReadEnabled(false); outbound.setReadable(false);}
				}
			}
		}
	}

	/**
	 * Writing an empty buffer and closing on its completion lets earlier queued writes reach the
	 * peer before the close.
	 */
	public static void closeChannel(Channel c) {
		if (c.isOpen()) {
			try {c.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			} catch (Exception e) {
				// If even the write throws, the channel is disconnected without waiting.
				try {if (c.isConnected()) c.disconnect();} catch(Exception e2) {}				
			}
		} else if (c.isConnected()) {
			try {c.disconnect();} catch(Exception e) {}
		}
	}

	/**
	 * For a "200 OK" response, forces Content-Type to application/octet-stream and, if an
	 * attachment name is set, adds Content-Disposition and Content-Transfer-Encoding: binary. Each
	 * header is replaced in place or inserted right after the status line.
	 */
	public final ChannelBuffer rewriteHeaders(MessageEvent e) {
		ChannelBuffer m=(ChannelBuffer)e.getMessage();
		byte[] b=new byte[m.readableBytes()];
		m.getBytes(m.readerIndex(), b);
		try {
			// Set after the Content-Disposition header so that Content-Transfer-Encoding follows it
			boolean addTransferEncoding=false;
			String key="\r\ncontent-type", add="Content-Type: application/octet-stream";
			// Cp1252 yields one char per byte, so string offsets can be used directly as byte
			// offsets in b.
			String hdr=new String(b,"Cp1252");
			if (hdr.startsWith("HTTP")) {
				int index=hdr.indexOf("\r\n"), index2=hdr.indexOf("OK\r\n");
				// The status line must be under 30 bytes and end in OK. In "HTTP/1.1 200 OK\r\n"
				// the CRLF is at 15 and OK at 13, so headers start at 17.
				if (index<30 && index>=0 && index2>=0 && index2+2==index) {
					index2=index2+4;
					for(;;) {
						int index3=hdr.indexOf("\r\n\r\n");
						// The +2 keeps the last header's CRLF inside h2, so the end of that header
						// line can still be found.
						if (index3<0) index3=hdr.length();else index3+=2;
						String h2=hdr.substring(0, index3).toLowerCase();
						// The key starts with CRLF so it only matches at the beginning of a header
						// line, and index+2 is where that header's name begins.
						if ((index=h2.indexOf(key)) < 0) {
							byte[] toadd=(add+"\r\n").getBytes("UTF-8");
							byte[] b2=new byte[b.length+toadd.length];
							System.arraycopy(b,0,b2,0,index2);
							System.arraycopy(toadd,0,b2,index2,toadd.length);
							System.arraycopy(b,index2,b2,index2+toadd.length,b.length-index2);
							b=b2;
							m=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b);						
						} else {
							int index4=h2.indexOf("\r\n", index+key.length());
							if (index4>=0) {
								String value=h2.substring(index+2, index4);
								byte[] aBytes=add.getBytes("UTF-8");
								byte[] valueBytes=value.getBytes("UTF-8");
								// The new length is the old one plus the difference between the
								// new header and the old header line.
								byte[] newBytes=new byte[(aBytes.length<valueBytes.length ? b.length-(valueBytes.length-aBytes.length) : b.length+(aBytes.length-valueBytes.length))];
								System.arraycopy(b,0,newBytes,0,index+2);
								for(int i2=0; i2<aBytes.length; i2++) newBytes[(index+2)+i2]=aBytes[i2];
								System.arraycopy(b, index+2+valueBytes.length, newBytes, index+2+aBytes.length, newBytes.length-(index+2+aBytes.length));
								b=newBytes;
								m=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b);
							}
						}
						if (addTransferEncoding==true) {
							addTransferEncoding=false;
							hdr=new String(b,"Cp1252");key="\r\ncontent-transfer-encoding";add="Content-Transfer-Encoding: binary";
							continue;
						}
						// The loop runs content-type, then content-disposition, then
						// content-transfer-encoding, and returns once attachmentName has been used
						// up.
						if (attachmentName.length()<=0) return m;
						// attachmentName is cleared, so only the first response this handler
						// rewrites gets the attachment headers.
						add="Content-Disposition: attachment; filename=\""+attachmentName+"\"";attachmentName="";addTransferEncoding=true;hdr=new String(b,"Cp1252");key="\r\ncontent-disposition";
					}
				}
			}
		} catch (Exception e2) {}
		// On any exception the buffer is returned as far as it had been rewritten, or unchanged.
		return m;
	}
}
