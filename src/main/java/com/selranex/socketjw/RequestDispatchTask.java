package com.selranex.socketjw;

import com.dramerio.vpn.Vpn;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import solvotix.tsweb.juergenwagner.Rdesktop;

final class RequestDispatchTask implements Runnable {
    private ChannelHandlerContext context;
    private HttpRequest request;
    private MessageEvent event;
    private BrowserCommandHandler server;
    private String url;
    private boolean polling;
    private PollingSession session = null;
    
    RequestDispatchTask(ChannelHandlerContext context, HttpRequest request, BrowserCommandHandler server, String url, boolean polling, PollingSession session, MessageEvent evt) {
        this.context = context;
        this.request = request;
        this.server = server;
        this.url = url;
        this.polling = polling;
        this.session = session;
        this.event = evt;
    }

    private void release() {
        this.request = null;
        this.server = null;
        this.context = null;
        this.event = null;
        this.session = null;
    }

    public final void run() {
        if (this.polling) {
            if (this.session == null) {
                this.server.handleMissingPollSession(this.context, this.request);
                release();
                return;
            }
            if (this.request.getMethod() == HttpMethod.GET) {
                final PollingSession session = this.session;
                final ChannelHandlerContext context = this.context;
                final HttpRequest request = this.request;
                final ChannelHandlerContext channelHandlerContext = context;
                final PollingSession pollingSession = session;
                synchronized (session.lock) {
                    pollingSession.context = channelHandlerContext;
                    pollingSession.primaryContext = channelHandlerContext;
                }
                if (pollingSession.sender != null) {
                    pollingSession.sender.accept(pollingSession);
                }
                release();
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
                    release();
                    return;
                }
                final QueryStringDecoder queryStringDecoder = new QueryStringDecoder("/?" + this.request.getContent().toString(CharsetUtil.UTF_8));
                final java.util.List<String> data = queryStringDecoder.getParameters().get("data");
                if (data != null)
                    this.server.handlePollingMessage(this.session, data.get(0));
                this.session.activeContext = this.context;
                final HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                httpResponse.headers().add("Access-Control-Allow-Origin", "*");
                if (!this.session.outputFlushed && this.session.sink != null) {
                    this.session.outputFlushed = true;
                    final PollingSession pollingSession2 = this.session;
                    final PollingSession pollingSession3 = this.session;
                    this.session.sink.flush();
                }
                httpResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
                final boolean b = HttpHeaders.isKeepAlive(this.request);
                boolean b2 = b;
                if (b) {
                    httpResponse.headers().add("Connection", "keep-alive");
                }
                else {
                    b2 = false;
                    HttpHeaders.setKeepAlive(httpResponse, false);
                }
                httpResponse.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
                HttpHeaders.setContentLength(httpResponse, httpResponse.getContent().readableBytes());
                try {
                    final Channel channel = this.context.getChannel();
                    if (channel.isOpen()) {
                        final ChannelFuture write = channel.write(httpResponse);
                        if (!b2) {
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
                catch (Exception ex2) {
                    try {
                        this.context.getChannel().close();
                    }
                    catch (Exception ex3) {}
                }
            }
            release();
            return;
        }
        final int index = this.url.indexOf(BrowserCommandHandler.cliPath);
        if (index >= 0) {
            String s2 = null;
            try {
                final String substring = this.url.substring(index + BrowserCommandHandler.cliPath.length() + 1);
                s2 = new String(com.selranex.socketjw.base64.Base64.decode(substring));
            }
            catch (Exception ex4) {
                s2 = "a";
            }
            final ClientSession sessionForTunneling = this.server.allSessions.get(s2);
            String s3 = "";
            boolean b3 = false;
            if (sessionForTunneling != null) {
                if (this.url.indexOf(BrowserCommandHandler.cliPath + "S") >= 0) {
                    if (!sessionForTunneling.isDisposed()) {
                        s3 = "ALIVE";
                        try {
                            sessionForTunneling.resetTimeouts();
                        }
                        catch (Exception ex5) {}
                    }
                }
                else if (this.url.indexOf(BrowserCommandHandler.cliPath + "P") >= 0) {
                    if (sessionForTunneling.getHandler() instanceof Rdesktop) {
                        try {
                            final solvotix.tsweb.juergenwagner.rdp.clipboard.ClipboardState clipboard = ((Rdesktop)sessionForTunneling.getHandler()).settings.clipboard;
                            if (clipboard != null && !clipboard.busy) {
                                synchronized (clipboard.lock) {
                                    if (sessionForTunneling.getHeartbeat() != null && sessionForTunneling.getHandler().isActive()) {
                                        clipboard.busy = true;
                                        sessionForTunneling.getHeartbeat().sendText("!.!C");
                                        sessionForTunneling.getHeartbeat().requestFile(":.:C");
                                        if (clipboard.busy) {
                                            clipboard.lock.wait(3000L);
                                            clipboard.busy = false;
                                        }
                                        s3 = clipboard.clipText;
                                        clipboard.clipText = "";
                                    }
                                }
                            }
                        }
                        catch (Exception ex6) {
                            System.out.println("Error getting clip: " + ex6.getMessage());
                        }
                    }
                    else if (sessionForTunneling.getHandler() instanceof Vpn) {
                        try {
                            final com.dramerio.vpn.clipboard.ClipboardState clipboard2 = ((Vpn)sessionForTunneling.getHandler()).clipboard;
                            if (clipboard2 != null && !clipboard2.busy) {
                                synchronized (clipboard2.lock) {
                                    if (sessionForTunneling.getHeartbeat() != null && sessionForTunneling.getHandler().isActive()) {
                                        clipboard2.busy = true;
                                        sessionForTunneling.getHeartbeat().sendText("!.!C");
                                        sessionForTunneling.getHeartbeat().requestFile(":.:C");
                                        if (clipboard2.busy) {
                                            clipboard2.lock.wait(3000L);
                                            clipboard2.busy = false;
                                        }
                                        s3 = clipboard2.clipText;
                                        clipboard2.clipText = "";
                                    }
                                }
                            }
                        }
                        catch (Exception ex7) {
                            System.out.println("Error getting clip vnc: " + ex7.getMessage());
                        }
                    }
                }
                else if (this.url.indexOf(BrowserCommandHandler.cliPath + "C") >= 0) {
                    b3 = true;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex8) {}
                    if (!sessionForTunneling.isAborted() && !(sessionForTunneling instanceof PollingSession)) {
                        final Channel channel2 = this.context.getChannel();
                        this.server.sendHttpResponse(this.context, this.request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
                        release();
                        return;
                    }
                    System.out.println("DISCONN BY BROWSER FROM PARENT: " + sessionForTunneling);
                    s3 = "CLOSING";
                    try {
                        if (sessionForTunneling.getHandler() != null) {
                            if (sessionForTunneling.getHandler() instanceof Rdesktop) {
                                final Rdesktop rdesktop = (Rdesktop)sessionForTunneling.getHandler();
                                rdesktop.disconnect(rdesktop.settings.params);
                            }
                            else {
                                sessionForTunneling.getHandler().disconnect();
                            }
                        }
                    }
                    catch (Exception ex9) {}
                    try {
                        final ClientSession session2 = sessionForTunneling;
                        sessionForTunneling.getServer().removeSession(session2);
                    }
                    catch (Exception ex10) {}
                }
                else if (this.url.indexOf(BrowserCommandHandler.cliPath + "Q") >= 0) {
                    b3 = true;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex11) {}
                    System.out.println("DISCONN INIT BY BROWSER FRAME: " + sessionForTunneling);
                    s3 = "ALIVE";
                    try {
                        if (sessionForTunneling.getHandler() != null) {
                            if (sessionForTunneling.getHandler() instanceof Rdesktop) {
                                final Rdesktop rdesktop2 = (Rdesktop)sessionForTunneling.getHandler();
                                rdesktop2.disconnect(rdesktop2.settings.params);
                            }
                            else {
                                sessionForTunneling.getHandler().disconnect();
                            }
                        }
                    }
                    catch (Exception ex12) {}
                    try {
                        final ClientSession session3 = sessionForTunneling;
                        sessionForTunneling.getServer().removeSession(session3);
                    }
                    catch (Exception ex13) {}
                }
            }
            if (s3.length() == 0) {
                s3 = "CLIP_PILCIA==";
            }
            final HttpResponse httpResponse2 = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            httpResponse2.headers().add("Access-Control-Allow-Origin", "*");
            httpResponse2.headers().add("Content-Type", "text/plain; charset=UTF-8");
            final boolean b4 = HttpHeaders.isKeepAlive(this.request);
            boolean b5 = b4;
            if (b4 && !b3) {
                httpResponse2.headers().add("Connection", "keep-alive");
            }
            else {
                b5 = false;
                HttpHeaders.setKeepAlive(httpResponse2, false);
            }
            httpResponse2.setContent(ChannelBuffers.copiedBuffer(s3, CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(httpResponse2, httpResponse2.getContent().readableBytes());
            final Channel channel3 = this.context.getChannel();
            if (channel3.isOpen()) {
                final ChannelFuture write2 = channel3.write(httpResponse2);
                if (!b5) {
                    write2.addListener(ChannelFutureListener.CLOSE);
                }
            }
            else if (channel3.isConnected()) {
                try {
                    channel3.close();
                }
                catch (Exception ex14) {}
            }
            release();
            return;
        }
        final long nanoTime = System.nanoTime();
        int n = this.url.indexOf(BrowserCommandHandler.tunnelPath);
        if (n >= 0) {
            n += BrowserCommandHandler.tunnelPath.length();
            String s4 = null;
            try {
                final String substring2 = this.url.substring(n);
                s4 = new String(com.selranex.socketjw.base64.Base64.decode(substring2));
            }
            catch (Exception ex16) {
                s4 = "a";
            }
            if (s4.indexOf(";server=;timing=") == -1) {
                final int index2 = s4.indexOf(";server=");
                if (index2 >= 0) {
                    final String substring3 = s4.substring(index2 + 8);
                    int n2 = substring3.lastIndexOf(";timing=");
                    if (n2 >= 0) {
                        n2 += index2 + 8;
                    }
                    if (n2 >= 0 && n2 > index2 + 8) {
                        final String substring4 = s4.substring(index2 + 8, n2);
                        s4 = s4.substring(0, index2) + ";server=" + s4.substring(n2);
                        try {
                            final String string = this.url.substring(0, n) + com.selranex.socketjw.base64.Base64.encode(s4.getBytes("UTF-8"));
                            this.server.dispatchWithRewrite(this.context, this.event, this.request, substring4, string);
                            release();
                            return;
                        }
                        catch (Exception ex17) {}
                    }
                }
            }
            new Thread(new TunnelTask(this.context, s4, this.server, this.request, nanoTime)).start();
            release();
            return;
        }
        final int index3 = this.url.indexOf(BrowserCommandHandler.filesPath);
        if (index3 >= 0) {
            final String substring5 = this.url.substring(0, index3);
            final String substring6 = this.url.substring(index3 + BrowserCommandHandler.filesPath.length());
            if (substring5.endsWith("/") || substring6.startsWith("/")) {
                this.url = substring5 + substring6;
            }
            else {
                this.url = substring5 + "/" + substring6;
            }
            if (this.url.endsWith(".jwnxyz")) {
                this.url = this.url.substring(0, this.url.length() - 7);
            }
            else {
                final int index4 = this.url.indexOf(".jwnxyz?");
                if (index4 >= 0) {
                    this.url = this.url.substring(0, index4) + this.url.substring(index4 + 7);
                }
            }
            this.request.setUri(this.url);
            String s5 = org.jboss.netty.example.http.file.StaticFileHandler.decodePath(this.url);
            final int lastIndex = s5.lastIndexOf("/");
            final int lastIndex2 = s5.lastIndexOf("\\");
            int n3 = (lastIndex > lastIndex2) ? lastIndex : lastIndex2;
            if (n3 >= 0) {
                s5 = s5.substring(n3 + 1);
            }
            this.server.dispatchToHandler(this.context, this.event, this.request, s5);
            release();
            return;
        }
        if (this.url.indexOf(BrowserCommandHandler.uploadMarker) >= 0) {
            final ChannelHandlerContext context2 = this.context;
            final HttpRequest httpRequest2 = this.request;
            final BrowserCommandHandler server = this.server;
            final ChannelHandlerContext channelHandlerContext2 = context2;
            final HttpRequest httpRequest3 = httpRequest2;
            final BrowserCommandHandler httpServer = server;
            BrowserCommandHandler.handleUploadRequest(channelHandlerContext2, httpRequest3, this.url);
        }
        else if (this.url.indexOf(BrowserCommandHandler.folderPath) >= 0) {
            final ChannelHandlerContext context3 = this.context;
            final HttpRequest httpRequest4 = this.request;
            final BrowserCommandHandler server2 = this.server;
            final ChannelHandlerContext channelHandlerContext3 = context3;
            final HttpRequest httpRequest5 = httpRequest4;
            final BrowserCommandHandler httpServer2 = server2;
            BrowserCommandHandler.handleFolderRequest(channelHandlerContext3, httpRequest5, this.url);
        }
        else {
            String websocketUri = "";
            boolean disconnAfter = false;
            if (this.url.contains(BrowserCommandHandler.websocketPath)) {
                websocketUri = this.server.resolveSocketLocation(this.request, this.context, this.url);
            }
            else if (this.url.contains(BrowserCommandHandler.flashSocketPath)) {
                websocketUri = this.server.resolveConnectLocation(this.request, this.context, this.url);
            }
            else if (this.url.contains(BrowserCommandHandler.websocketAltPath) || this.url.contains(BrowserCommandHandler.flashSocketAltPath)) {
                disconnAfter = true;
                websocketUri = this.server.resolveSocketLocation(this.request, this.context, this.url);
            }
            if (!websocketUri.isEmpty()) {
                final ChannelPipeline pipeline = this.context.getChannel().getPipeline();
                pipeline.remove("aggregator");
                if (pipeline.get(SslHandler.class) != null && pipeline.get("traffic") != null) {
                    pipeline.remove("traffic");
                }
                System.out.println(websocketUri);
                final WebSocketServerHandshakerFactory webSocketServerHandshakerFactory = new WebSocketServerHandshakerFactory(websocketUri, null, false);
                final WebSocketServerHandshaker handshaker = webSocketServerHandshakerFactory.newHandshaker(this.request);
                if (handshaker == null) {
                    webSocketServerHandshakerFactory.sendUnsupportedWebSocketVersionResponse(this.context.getChannel());
                    System.out.println("Websocket version not supported!");
                    release();
                    return;
                }
                handshaker.handshake(this.context.getChannel(), this.request).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
                if (!disconnAfter) {
                    this.server.registerSocket(this.context);
                }
                else {
                    final String buildHandshakeText = this.server.buildHandshakeText();
                    this.context.getChannel().write(new TextWebSocketFrame(buildHandshakeText));
                    String label = "";
                    if (NSIOServer.label.length() > 0) {
                        label = NSIOServer.label;
                    }
                    this.context.getChannel().write(new TextWebSocketFrame("W.tunPort('" + NSIOServer.publicPort + label + "');"));
                }
            }
            else {
                this.server.sendHttpResponse(this.context, this.request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
            }
        }
        release();
    }
}
