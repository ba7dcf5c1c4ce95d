package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

final class PollRequestTask implements Runnable {
    private ChannelHandlerContext context;
    private HttpRequest request;
    private BrowserCommandHandler server;
    private StreamingSession session = null;

    PollRequestTask(final ChannelHandlerContext channelHandlerContext, final HttpRequest httpRequest, final BrowserCommandHandler httpServer, final String s, final boolean b, final StreamingSession session) {
        this.context = channelHandlerContext;
        this.request = httpRequest;
        this.server = httpServer;
        this.session = session;
    }

    public final void run() {
        if (this.session == null) {
            this.server.handleMissingPollSession(this.context, this.request);
            return;
        }
        if (this.request.getMethod() == HttpMethod.GET) {
            final StreamingSession session = this.session;
            final ChannelHandlerContext context = this.context;
            final HttpRequest request = this.request;
            final ChannelHandlerContext channelHandlerContext = context;
            final StreamingSession pollingSession = session;
            synchronized (session.lock) {
                pollingSession.context = channelHandlerContext;
                pollingSession.primaryContext = channelHandlerContext;
                pollingSession.channel = channelHandlerContext.getChannel();
            }
            if (pollingSession.outboundQueue != null) {
                pollingSession.outboundQueue.accept(pollingSession);
            }
            return;
        }
        if (this.request.getMethod() == HttpMethod.POST) {
            HttpRequest httpRequest = (HttpRequest)this.context.getChannel().getAttachment();
            this.context.getChannel().setAttachment(null);
            if (httpRequest == null) {
                try {
                    this.context.getChannel().close();
                }
                catch (Throwable t) {}
                return;
            }
            final QueryStringDecoder queryStringDecoder = new QueryStringDecoder("/?" + this.request.getContent().toString(CharsetUtil.UTF_8));
            final String s = queryStringDecoder.getParameters().get("data").get(0);
            this.session.sendMessage(s);
            final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);
            final HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            httpResponse.headers().add("Access-Control-Allow-Origin", "*");
            httpResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
            boolean connection = keepAlive;
            if (keepAlive) {
                httpResponse.headers().add("Connection", "keep-alive");
            }
            else {
                connection = false;
                HttpHeaders.setKeepAlive(httpResponse, false);
            }
            httpResponse.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(httpResponse, httpResponse.getContent().readableBytes());
            final Channel channel = this.context.getChannel();
            if (channel.isOpen()) {
                final ChannelFuture write = channel.write(httpResponse);
                if (!connection) {
                    write.addListener(ChannelFutureListener.CLOSE);
                }
            }
            else if (channel.isConnected()) {
                try {
                    channel.close();
                }
                catch (Exception ex) {}
            }
        }
    }
}
