package org.jboss.netty.example.http.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

// Runs a /cgi-bin/ script (CGI/1.1): request body to stdin, stdout parsed into an HTTP response.
final class FileWorker implements Runnable {
	volatile ChunkCollector collector = null;

	private final ChannelHandlerContext ctx;
	private final Channel channel;
	private final HttpRequest request;
	private final StaticFileHandler handler;
	private final File file;
	private final String filePath;
	private final Object writeLock = new Object();
	private volatile Process process = null;
	private volatile boolean stopped = false;

	FileWorker(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, StaticFileHandler handler, File file, String filePath) {
		this.ctx = ctx;
		this.channel = e.getChannel();
		this.request = request;
		this.handler = handler;
		this.file = file;
		this.filePath = filePath;
		handler.worker = this;
	}

	// The channel became writable again.
	final void notifyWritable() {
		synchronized (writeLock) {
			writeLock.notifyAll();
		}
	}

	final void stop() {
		stopped = true;
		Process p = process;
		if (p != null) {
			try {
				p.destroyForcibly();
			} catch (Exception ex) {
			}
		}
		ChunkCollector c = collector;
		if (c != null) {
			c.abort();
		}
		notifyWritable();
	}

	@Override
	public final void run() {
		try {
			execute();
		} catch (Exception ex) {
			if (!stopped) {
				System.out.println("CGI " + filePath + " failed: " + ex);
				sendFailure(HttpResponseStatus.INTERNAL_SERVER_ERROR, "CGI script failed");
			}
		} finally {
			Process p = process;
			if (p != null && p.isAlive()) {
				p.destroyForcibly();
			}
			if (handler.worker == this) {
				handler.resetState(ctx);
			}
		}
	}

	private void execute() throws Exception {
		if (request.isChunked() && HttpHeaders.is100ContinueExpected(request)) {
			channel.write(new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
		}
		final byte[] body;
		if (request.isChunked()) {
			body = readChunks();
			if (body == null) {
				return;
			}
		} else {
			ChannelBuffer content = request.getContent();
			body = new byte[content.readableBytes()];
			content.getBytes(content.readerIndex(), body);
		}

		ProcessBuilder builder = new ProcessBuilder(file.getAbsolutePath());
		builder.directory(file.getAbsoluteFile().getParentFile());
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		setEnvironment(builder.environment(), body.length);
		final Process p = builder.start();
		process = p;
		if (stopped) {
			p.destroyForcibly();
			return;
		}

		// stdin is fed in its own thread, so a script that writes before reading cannot block us.
		Thread feeder = new Thread(new Runnable() {
			@Override
			public void run() {
				try (OutputStream out = p.getOutputStream()) {
					out.write(body);
				} catch (IOException ex) {
				}
			}
		}, "cgi-stdin");
		feeder.setDaemon(true);
		feeder.start();

		InputStream in = p.getInputStream();
		byte[] output = in.readAllBytes();
		in.close();
		int exit = p.waitFor();
		if (stopped) {
			return;
		}
		if (exit != 0) {
			System.out.println("CGI " + filePath + " exited with " + exit);
		}
		sendOutput(output);
	}

	// Collects the body chunks until the last one; the handler creates the collector with the first chunk.
	private byte[] readChunks() throws InterruptedException, IOException {
		ChunkCollector c;
		while ((c = collector) == null) {
			if (stopped || !channel.isOpen()) {
				return null;
			}
			Thread.sleep(5L);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (true) {
			HttpChunk chunk = c.poll();
			if (chunk == null) {
				if (stopped || c.closed) {
					return null;
				}
				synchronized (c.monitor) {
					c.waiting = true;
					if (c.chunks.isEmpty() && !c.closed && !stopped) {
						c.monitor.wait(1000L);
					}
					c.waiting = false;
				}
				continue;
			}
			ChannelBuffer content = chunk.getContent();
			content.getBytes(content.readerIndex(), bos, content.readableBytes());
			if (chunk.isLast()) {
				return bos.toByteArray();
			}
		}
	}

	private void setEnvironment(Map<String, String> env, long contentLength) {
		String uri = request.getUri();
		int queryStart = uri.indexOf('?');
		String query = queryStart >= 0 ? uri.substring(queryStart + 1) : "";
		int fragmentStart = query.indexOf('#');
		if (fragmentStart >= 0) {
			query = query.substring(0, fragmentStart);
		}

		env.put("GATEWAY_INTERFACE", "CGI/1.1");
		env.put("SERVER_SOFTWARE", "StaticFileHandler");
		env.put("SERVER_PROTOCOL", request.getProtocolVersion().getText());
		env.put("REQUEST_METHOD", request.getMethod().getName());
		env.put("REQUEST_URI", uri);
		env.put("QUERY_STRING", query);
		env.put("SCRIPT_NAME", StaticFileHandler.decodePath(uri));
		env.put("SCRIPT_FILENAME", file.getAbsolutePath());
		if (HttpStaticFileServer.rootPath != null) {
			env.put("DOCUMENT_ROOT", HttpStaticFileServer.rootPath);
		}

		String host = request.headers().get(HttpHeaders.Names.HOST);
		SocketAddress local = channel.getLocalAddress();
		if (local instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) local;
			env.put("SERVER_PORT", String.valueOf(address.getPort()));
			if (host == null) {
				host = address.getAddress().getHostAddress();
			}
		}
		if (host != null) {
			int colon = host.lastIndexOf(':');
			if (colon > 0 && host.indexOf(']', colon) < 0) {
				host = host.substring(0, colon);
			}
			env.put("SERVER_NAME", host);
		}
		SocketAddress remote = channel.getRemoteAddress();
		if (remote instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) remote;
			env.put("REMOTE_ADDR", address.getAddress().getHostAddress());
			env.put("REMOTE_PORT", String.valueOf(address.getPort()));
		}

		if (request.getMethod() == HttpMethod.POST || contentLength > 0) {
			env.put("CONTENT_LENGTH", String.valueOf(contentLength));
			String type = request.headers().get(HttpHeaders.Names.CONTENT_TYPE);
			if (type != null) {
				env.put("CONTENT_TYPE", type);
			}
		}

		for (Map.Entry<String, String> header : request.headers()) {
			String name = header.getKey();
			// a Proxy header would set the script's HTTP_PROXY
			if (name.equalsIgnoreCase(HttpHeaders.Names.CONTENT_LENGTH) || name.equalsIgnoreCase(HttpHeaders.Names.CONTENT_TYPE) || name.equalsIgnoreCase("Proxy")) {
				continue;
			}
			String key = "HTTP_" + name.toUpperCase(Locale.ROOT).replace('-', '_');
			String old = env.get(key);
			env.put(key, old == null ? header.getValue() : old + ", " + header.getValue());
		}
	}

	// Parses the CGI header lines up to the blank line and writes the response.
	private void sendOutput(byte[] output) {
		int bodyStart = -1;
		int lineStart = 0;
		HttpResponse response = new DefaultHttpResponse(request.getProtocolVersion(), HttpResponseStatus.OK);
		boolean statusSet = false;
		boolean haveHeader = false;
		for (int i = 0; i < output.length; i++) {
			if (output[i] != '\n') {
				continue;
			}
			int lineEnd = (i > lineStart && output[i - 1] == '\r') ? i - 1 : i;
			String line = new String(output, lineStart, lineEnd - lineStart, CharsetUtil.ISO_8859_1);
			lineStart = i + 1;
			if (line.length() == 0) {
				bodyStart = lineStart;
				break;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				sendFailure(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Malformed CGI header");
				return;
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			haveHeader = true;
			if (name.equalsIgnoreCase("Status")) {
				int space = value.indexOf(' ');
				try {
					int code = Integer.parseInt(space > 0 ? value.substring(0, space) : value);
					response.setStatus(space > 0 ? new HttpResponseStatus(code, value.substring(space + 1).trim()) : HttpResponseStatus.valueOf(code));
					statusSet = true;
				} catch (Exception ex) {
					sendFailure(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Malformed CGI status");
					return;
				}
			} else if (name.equalsIgnoreCase(HttpHeaders.Names.CONTENT_LENGTH) || name.equalsIgnoreCase(HttpHeaders.Names.TRANSFER_ENCODING)
					|| name.equalsIgnoreCase(HttpHeaders.Names.CONNECTION)) {
				continue;
			} else {
				if (name.equalsIgnoreCase(HttpHeaders.Names.LOCATION) && !statusSet) {
					response.setStatus(HttpResponseStatus.FOUND);
				}
				response.headers().add(name, value);
			}
		}
		if (bodyStart < 0 || !haveHeader) {
			sendFailure(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Malformed CGI output");
			return;
		}

		int bodyLength = output.length - bodyStart;
		boolean keepAlive = HttpHeaders.isKeepAlive(request);
		HttpHeaders.setKeepAlive(response, keepAlive);
		HttpHeaders.setContentLength(response, bodyLength);
		if (request.getMethod() != HttpMethod.HEAD) {
			response.setContent(ChannelBuffers.wrappedBuffer(output, bodyStart, bodyLength));
		}
		write(response, keepAlive);
	}

	private void sendFailure(HttpResponseStatus status, String text) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		byte[] data = ("Failure: " + status + "\r\n" + text).getBytes(CharsetUtil.UTF_8);
		HttpHeaders.setContentLength(response, data.length);
		HttpHeaders.setKeepAlive(response, false);
		response.setContent(ChannelBuffers.wrappedBuffer(data));
		write(response, false);
	}

	private void write(HttpResponse response, boolean keepAlive) {
		// The state is reset first, so a following request on this connection gets its own worker.
		if (handler.worker == this) {
			handler.resetState(ctx);
		}
		waitWritable();
		if (!channel.isOpen()) {
			return;
		}
		ChannelFuture f = channel.write(response);
		if (!keepAlive) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	private void waitWritable() {
		synchronized (writeLock) {
			while (!channel.isWritable() && channel.isOpen() && !stopped) {
				try {
					writeLock.wait(100L);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}
}
