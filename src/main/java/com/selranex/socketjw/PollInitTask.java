package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

final class PollInitTask implements Runnable {
    private HttpRequest request;
    private BrowserCommandHandler server;
    private ChannelHandlerContext context;
    private String uid = "";

    PollInitTask(HttpRequest request, BrowserCommandHandler server, ChannelHandlerContext context, String uid) {
        this.request = request;
        this.server = server;
        this.context = context;
        this.uid = uid;
    }

    public final void run() {
        final StreamingSession known = this.server.relayPollingSessions.get(this.uid);
        if (known != null) {
            // the page came back with its uid: this request is its first poll again
            System.out.println("JW polling UID already present: " + this.uid);
            synchronized (known.lock) {
                known.context = this.context;
                known.primaryContext = this.context;
                known.channel = this.context.getChannel();
                known.pollWaiting = true;
            }
            known.resetTimeouts();
            known.flushAndReset("W.dummy();");
            return;
        }
        final StreamingSession session = new StreamingSession(this.context, this.uid, this.server, this.request);
        this.server.relayPollingSessions.put(this.uid, session);
        final HttpRequest request = this.request;
        final String payload = this.uid;
        final ChannelHandlerContext ctx = this.context;
        final HttpRequest req = request;
        final String jSessionId = payload;
        final StreamingSession z = session;
        ctx.getChannel().setAttachment(null);
        synchronized (z.lock) {
            z.pollWaiting = false;
        }
        final HttpResponse createResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        final boolean b = HttpHeaders.isKeepAlive(req);
        createResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
        createResponse.headers().add("Access-Control-Allow-Origin", "*");
        createResponse.headers().add("Access-Control-Allow-Credentials", "true");
        if (b) {
            createResponse.headers().add("Connection", "keep-alive");
        }
        else {
            HttpHeaders.setKeepAlive(createResponse, false);
        }
        createResponse.setContent(ChannelBuffers.copiedBuffer(jSessionId, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(createResponse, createResponse.getContent().readableBytes());
        Channel channel;
        synchronized (z.lock) {
            try {
                channel = z.context.getChannel();
                z.activeContext = z.context;
            }
            catch (Exception ex) {
                System.out.println("Send extra error getting channel");
                synchronized (z.lock) {
                    z.pollWaiting = false;
                }
                z.requeue(jSessionId);
                return;
            }
        }
        if (channel.isOpen()) {
            ChannelFuture close;
            try {
                z.lastResponse = createResponse.toString();
                close = channel.write(createResponse);
            }
            catch (Exception ex2) {
                System.out.println("ERROR WHILE WRITING: " + z.lastResponse);
                synchronized (z.lock) {
                    z.pollWaiting = false;
                }
                z.requeue(jSessionId);
                return;
            }
            if (!b) {
                close.addListener(ChannelFutureListener.CLOSE);
            }
            synchronized (z.lock) {
                z.pollWaiting = false;
            }
            synchronized (z.lock) {
                z.sendingFlag = true;
            }
            return;
        }
        synchronized (z.lock) {
            z.pollWaiting = false;
        }
        z.requeue(jSessionId);
        if (channel.isConnected()) {
            try {
                channel.close();
            }
            catch (Exception ex3) {}
        }
    }
}
