/*
 * Handles later poll traffic for an existing RelayPollingSession, on a worker thread. A GET
 * rebinds the session to this request's context and channel and hands the session to its outbound
 * queue; this task writes no reply for a GET. A POST carries a form-encoded "data" field, which is
 * passed to sendMessage and acknowledged with an empty 200. If there is no session, the request
 * goes to server.handleMissingPollSession. The constructor's uid and polling arguments are not
 * stored.
 */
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

final class RelayPollRequestTask implements Runnable {
    private ChannelHandlerContext context;
    private HttpRequest request;
    private BrowserCommandHandler server;
    private RelayPollingSession session = null;

    RelayPollRequestTask(final ChannelHandlerContext context, final HttpRequest request, final BrowserCommandHandler server, final String uid, final boolean polling, final RelayPollingSession session) {
        this.context = context;
        this.request = request;
        this.server = server;
        this.session = session;
    }

    public final void run() {
        // A null session means no session was found for the request. The server produces the reply
        // in that case.
        if (this.session == null) {
            this.server.handleMissingPollSession(this.context, this.request);
            return;
        }
        // The GET stays open as the session's current poll. Its context fields are swapped under
        // the lock so the queue writes to this channel.
        if (this.request.getMethod() == HttpMethod.GET) {
            synchronized (this.session.lock) {
                this.session.context = this.context;
                this.session.primaryContext = this.context;
                this.session.channel = this.context.getChannel();
            }
            // When outboundQueue is null, nothing consumes the session here, and the GET is left
            // waiting.
            if (this.session.outboundQueue != null) {
                this.session.outboundQueue.accept(this.session);
            }
            return;
        }
        if (this.request.getMethod() == HttpMethod.POST) {
            // A POST needs an HttpRequest in the channel attachment. The attachment is cleared so
            // it is consumed only once. If it is absent, the channel is closed with no response.
            HttpRequest attached = (HttpRequest)this.context.getChannel().getAttachment();
            this.context.getChannel().setAttachment(null);
            if (attached == null) {
                try {
                    this.context.getChannel().close();
                }
                catch (Throwable t) {}
                return;
            }
            // The body is prefixed with "/?" so QueryStringDecoder parses it as a query string.
            // For example, body "data=abc" yields "abc" as the first data value.
            final QueryStringDecoder queryStringDecoder = new QueryStringDecoder("/?" + this.request.getContent().toString(CharsetUtil.UTF_8));
            final String data = queryStringDecoder.getParameters().get("data").get(0);
            this.session.sendMessage(data);
            final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);
            final HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            httpResponse.headers().add("Access-Control-Allow-Origin", "*");
            httpResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
            boolean keepOpen = keepAlive;
            if (keepAlive) {
                httpResponse.headers().add("Connection", "keep-alive");
            }
            else {
                keepOpen = false;
                HttpHeaders.setKeepAlive(httpResponse, false);
            }
            // The acknowledgement has an empty body, so Content-Length is 0.
            httpResponse.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(httpResponse, httpResponse.getContent().readableBytes());
            final Channel channel = this.context.getChannel();
            // An open channel gets the write, followed by a close when keep-alive is off. A
            // channel that is closed but still connected is just closed.
            if (channel.isOpen()) {
                final ChannelFuture write = channel.write(httpResponse);
                if (!keepOpen) {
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
