/*
 * Answers each HTTP request with a plain-text body chosen by URI prefix: "/w0jw" gives
 * NSIOServer.version, other "/w0j" URIs give the local host name, "/webdir" gives the directory
 * holding the jar that contains dummy.txt, and anything else gives a list of ports and host:port
 * pairs read from NSIOServer's static fields. messageReceived builds the body and calls
 * writeResponse at once for a plain request, or after the last chunk for a chunked one. The
 * request, the readingChunks flag and the body builder carry state between messages, so a
 * request's chunks must reach the same instance in order.
 */
package org.jboss.netty.example.http.snoop;

import com.selranex.socketjw.NSIOServer;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.Cookie;
import org.jboss.netty.handler.codec.http.CookieDecoder;
import org.jboss.netty.handler.codec.http.CookieEncoder;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Handles a server-side channel.
 */
public final class SnoopRequestHandler extends SimpleChannelUpstreamHandler {
	private HttpRequest request;
	private boolean readingChunks;
	private final StringBuilder responseBody = new StringBuilder();

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
		// A new request is expected only when no chunked body is pending; otherwise the message
		// must be an HttpChunk belonging to the stored request.
		if (!this.readingChunks) {
			final HttpRequest request = this.request = (HttpRequest) e.getMessage();

			if (HttpHeaders.is100ContinueExpected(request)) {
				send100Continue(e);
			}

			// Cleared for each request because the same builder is reused across requests on this
			// handler.
			this.responseBody.setLength(0);

			String hostName = "";
			try
			{
				hostName = InetAddress.getLocalHost().getHostName();
			}
			catch(Exception ex){}
			
			String uri = request.getUri();
			if(uri.startsWith("/w0j"))
			{
				// Checked inside the shorter prefix, since every "/w0jw" URI also starts with
				// "/w0j".
				if(uri.startsWith("/w0jw"))
					responseBody.append(NSIOServer.version);
				else
					responseBody.append(hostName);
			}
			else if(uri.startsWith("/webdir"))
			{
				String webDir = "";
				try
				{
					java.net.URL resourceUrl;
					// one request at a time sets and restores the global property, before anything can throw
					synchronized(SnoopRequestHandler.class)
					{
						String fileEncoding = System.getProperty("file.encoding");
						System.setProperty("file.encoding", "UTF-8");
						resourceUrl = this.getClass().getClassLoader().getResource("dummy.txt");
						System.setProperty("file.encoding", fileEncoding);
					}
					String resourcePath = URLDecoder.decode(resourceUrl.getFile(), "UTF-8");
					// For a resource inside a jar the decoded path reads like
					// "file:/opt/app/app.jar!/dummy.txt"; dropping the five characters of "file:"
					// and everything from the last "!" leaves "/opt/app/app.jar", whose parent
					// gives "/opt/app" plus the separator. A resource outside a jar has no "!", so
					// substring throws and the catch falls back to the working directory.
					String jarPath = resourcePath.substring(5, resourcePath.lastIndexOf("!"));
					File jarFile = new File(jarPath);
					webDir = jarFile.getParent().toString(); // One level up from the jar
					webDir += System.getProperty("file.separator");
				}
				catch(Exception ex)
				{
					webDir = System.getProperty("user.dir") + System.getProperty("file.separator");
				}
				responseBody.append(webDir);
			}
			else
			{
				String hostSuffix = ";" + hostName + ":0;";
				String extraAddresses = "";
				if(NSIOServer.altPort > 0)
					extraAddresses = NSIOServer.mainHost + ":" + NSIOServer.altPort + ",";
				if(NSIOServer.forwardHost.length() > 0)
				{
					extraAddresses += NSIOServer.forwardHost + ":" + NSIOServer.forwardPorts[0] + ",";
					extraAddresses += NSIOServer.forwardHost + ":" + NSIOServer.forwardPorts[1] + ",";
				}
				// With altPort 0 and an empty forwardHost, the body reads
				// publicPort,mainHost:httpPort,rdpHost:rdpPort and then ";name:0;"; serverSpec is
				// added after a comma only when it is longer than one character.
				responseBody.append(NSIOServer.publicPort+ "," +
					extraAddresses + NSIOServer.mainHost + ":" + NSIOServer.httpPort + "," +
					NSIOServer.rdpHost + ":" + NSIOServer.rdpPort +
					(NSIOServer.serverSpec.length() > 1 ? "," + NSIOServer.serverSpec : "") +
					hostSuffix);
			}

			if (request.isChunked()) {
				this.readingChunks = true;
			} else {
				final ChannelBuffer content = request.getContent();
				// Request bodies are echoed back after a "CONTENT: " prefix.
				if (content.readable()) {
					this.responseBody.append("CONTENT: " + content.toString(CharsetUtil.UTF_8) + "\r\n");
				}
				writeResponse(e);
			}
		} else {
			final HttpChunk chunk = (HttpChunk) e.getMessage();
			if (chunk.isLast()) {
				this.readingChunks = false;

				final HttpChunkTrailer trailer = (HttpChunkTrailer) chunk;
				if (!trailer.trailingHeaders().names().isEmpty()) {
					this.responseBody.append("\r\n");
					this.responseBody.append("\r\n");
				}

				writeResponse(e);
			} else {
				this.responseBody.append("CHUNK: " + chunk.getContent().toString(CharsetUtil.UTF_8) + "\r\n");
			}
		}
	}

	/**
	 * Sends responseBody as a 200 text/plain reply, using the stored request for the keep-alive
	 * and cookie headers.
	 */
	private void writeResponse(final MessageEvent e) {
		// Decide whether to send keep-alive headers or not.
		final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);

		// Build the response object.
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.setContent(ChannelBuffers.copiedBuffer(this.responseBody.toString(), CharsetUtil.UTF_8));
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");

		// Only keep-alive replies carry Content-Length; the others end when the connection closes.
		if (keepAlive) {
			// Add 'Content-Length' header only for a keep-alive connection.
			response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
			response.headers().set(HttpHeaders.Names.CONNECTION, "keep-alive");
		}


		// Encode the cookie.
		String cookieString = this.request.headers().get(HttpHeaders.Names.COOKIE);
		// Any failure while decoding or encoding cookies is ignored, so the reply is still sent,
		// just without Set-Cookie.
		try
		{
			if (cookieString != null) {
				CookieDecoder cookieDecoder = new CookieDecoder();
				Set<Cookie> cookies = cookieDecoder.decode(cookieString);
				if (!cookies.isEmpty()) {
					// Reset the cookies if necessary.
					CookieEncoder cookieEncoder = new CookieEncoder(true);
					for (Cookie cookie : cookies) {
						cookieEncoder.addCookie(cookie);
					}
					response.headers().add(HttpHeaders.Names.SET_COOKIE, cookieEncoder.encode());
				}
			} 
		}
		catch(Exception ex){}

		// Write the response.
		ChannelFuture future = e.getChannel().write(response);
		// Keep-alive connections stay open for the next request.
		if(keepAlive)
			return;

		// An open channel is closed once the write completes; a channel that is connected but not
		// open is closed at once.
		if(e.getChannel().isOpen())
		{
			// Close the connection after the write operation is done.
			future.addListener(ChannelFutureListener.CLOSE);
		}
		else if(e.getChannel().isConnected())
		{
			e.getChannel().close();
		}

	}
	
	/**
	 * Closes the connection on any pipeline error and does not pass the event on.
	 */
	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx,final ExceptionEvent e)
	{
		try
		{
			if(e.getChannel().isConnected())
				e.getChannel().close();
		}
		catch(Exception ex){}
	}
	
	/**
	 * Answers an Expect: 100-continue request so the client sends its body; if the channel is no
	 * longer open, or the write throws, it closes the channel when still connected and ignores
	 * errors from closing.
	 */
	private static void send100Continue(MessageEvent e) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		try
		{
			if(e.getChannel().isOpen())
			{
				e.getChannel().write(response);
			}
			else if(e.getChannel().isConnected())
			{
				try
				{
					e.getChannel().close();
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex)
		{
			try
			{
				if(e.getChannel().isConnected())
					e.getChannel().close();
			}
			catch(Exception ex2){}
		}
	}
}
