/*
 * Answers the first long-poll request for a uid, on a worker thread. If a RelayPollingSession is
 * already registered under the uid, the session is rebound to this request's channel, its timeouts
 * are reset and restoreConnection is called with a script; no reply is written here. Otherwise a
 * new session is created and registered, and the request gets a plain-text 200 whose body is the
 * uid, honouring keep-alive. Session fields are changed under session.lock. If the channel can't
 * be reached or written, pollWaiting is cleared and the uid goes back through session.requeue.
 */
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

final class RelayPollInitTask implements Runnable {
    private HttpRequest request;
    private BrowserCommandHandler server;
    private ChannelHandlerContext context;
    /**
     * Starts as the empty string, but the constructor always overwrites it with the caller's uid.
     */
    private String uid = "";

    RelayPollInitTask(HttpRequest request, BrowserCommandHandler server, ChannelHandlerContext context, String uid) {
        this.request = request;
        this.server = server;
        this.context = context;
        this.uid = uid;
    }

    public final void run() {
        // This lookup in the shared map decides the branch: reuse the existing session, or create
        // and register a new one.
        final RelayPollingSession known = this.server.relayPollingSessions.get(this.uid);
        if (known != null) {
            // the page came back with its uid: this request is its first poll again
            System.out.println("JW polling UID already present: " + this.uid);
            // All three context fields now point at this request, so later writes for the session
            // go to this channel. pollWaiting is set true here, while the new-session path sets it
            // false, because no reply is written on this path.
            synchronized (known.lock) {
                known.context = this.context;
                known.primaryContext = this.context;
                known.channel = this.context.getChannel();
                known.pollWaiting = true;
            }
            known.resetTimeouts();
            known.restoreConnection("W.dummy();");
            return;
        }
        final RelayPollingSession session = new RelayPollingSession(this.context, this.uid, this.server, this.request);
        // The session is registered before the reply is written. A later init request with the
        // same uid therefore takes the reuse branch above.
        this.server.relayPollingSessions.put(this.uid, session);
        // The channel attachment is cleared. RelayPollRequestTask's POST path reads the attachment
        // as an HttpRequest and closes the channel when it is null.
        this.context.getChannel().setAttachment(null);
        synchronized (session.lock) {
            session.pollWaiting = false;
        }
        final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // Keep-alive comes from the request. When it is false, the response says so and a CLOSE
        // listener is added after the write.
        final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);
        response.headers().add("Content-Type", "text/plain; charset=UTF-8");
        response.headers().add("Access-Control-Allow-Origin", "*");
        response.headers().add("Access-Control-Allow-Credentials", "true");
        if (keepAlive) {
            response.headers().add("Connection", "keep-alive");
        }
        else {
            HttpHeaders.setKeepAlive(response, false);
        }
        // The body is just the uid. For example, uid "ab12" gives a 4-byte body and Content-Length
        // 4.
        response.setContent(ChannelBuffers.copiedBuffer(this.uid, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        Channel channel;
        // The channel is read from session.context, not this.context. Any exception here clears
        // pollWaiting and requeues the uid without writing a reply.
        synchronized (session.lock) {
            try {
                channel = session.context.getChannel();
                session.activeContext = session.context;
            }
            catch (Exception ex) {
                System.out.println("Send extra error getting channel");
                synchronized (session.lock) {
                    session.pollWaiting = false;
                }
                session.requeue(this.uid);
                return;
            }
        }
        if (channel.isOpen()) {
            ChannelFuture future;
            try {
                // The response's string form is kept so the write-error message below can print
                // it.
                session.lastResponse = response.toString();
                future = channel.write(response);
            }
            catch (Exception ex2) {
                System.out.println("ERROR WHILE WRITING: " + session.lastResponse);
                synchronized (session.lock) {
                    session.pollWaiting = false;
                }
                session.requeue(this.uid);
                return;
            }
            if (!keepAlive) {
                future.addListener(ChannelFutureListener.CLOSE);
            }
            synchronized (session.lock) {
                session.pollWaiting = false;
            }
            // sendingFlag is set only on the path where a write was actually issued.
            synchronized (session.lock) {
                session.sendingFlag = true;
            }
            return;
        }
        // The channel is already closed. The uid is requeued, and the channel is closed explicitly
        // if it still reports as connected.
        synchronized (session.lock) {
            session.pollWaiting = false;
        }
        session.requeue(this.uid);
        if (channel.isConnected()) {
            try {
                channel.close();
            }
            catch (Exception ex3) {}
        }
    }
}
