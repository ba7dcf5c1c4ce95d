/*
 * Routes one HTTP request by its URL, on a worker thread. Polling requests go to a PollingSession:
 * a GET rebinds the session's context and hands the session to its messageQueue, and a POST
 * forwards a "data" value and is acknowledged with an empty 200. Other URLs are tested in order
 * against cliPath, tunnelPath, filesPath, uploadPath, folderPath and the websocket paths, and the
 * first match handles the request. Each return path calls release().
 */
package com.selranex.socketjw;

import java.util.List;

import com.dramerio.vpn.Vnc;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.example.http.file.StaticFileHandler;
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

import com.selranex.socketjw.base64.Base64;

import solvotix.tsweb.juergenwagner.Rdesktop;

final class RequestDispatchTask implements Runnable {
    private ChannelHandlerContext context;
    private HttpRequest request;
    private MessageEvent event;
    private BrowserCommandHandler server;
    private String url;
    private boolean polling;
    /**
     * The session is only used when polling is true; the non-polling routes look clients up in
     * server.allSessions instead.
     */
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

    /**
     * Drops the task's references to the request, context, event, server and session, so the
     * finished task does not hold them. It must come last on each path, because the handlers read
     * these fields.
     */
    private void release() {
        this.request = null;
        this.server = null;
        this.context = null;
        this.event = null;
        this.session = null;
    }

    public final void run() {
        // Polling requests are fully handled inside this block. They never reach the URL routing
        // below.
        if (this.polling) {
            if (this.session == null) {
                this.server.handleMissingPollSession(this.context, this.request);
                release();
                return;
            }
            // The GET becomes the session's current poll. messageQueue, when present, consumes the
            // session and writes the reply elsewhere.
            if (this.request.getMethod() == HttpMethod.GET) {
                synchronized (this.session.lock) {
                    this.session.context = this.context;
                    this.session.primaryContext = this.context;
                }
                if (this.session.messageQueue != null) {
                    this.session.messageQueue.accept(this.session);
                }
                release();
                return;
            }
            if (this.request.getMethod() == HttpMethod.POST) {
                // Same rule as for relay polling: the channel attachment must hold an HttpRequest
                // and is cleared once read. If it is absent, the channel is closed with no reply.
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
                // get("data") is null when the body has no data field. The null check lets such a
                // POST still be acknowledged without passing any message on.
                final List<String> data = queryStringDecoder.getParameters().get("data");
                if (data != null)
                    this.server.handlePollingMessage(this.session, data.get(0));
                // The POST's context becomes the session's active context. The session's output is
                // then flushed at most once: outputFlushed is set before the first flush, so later
                // POSTs skip it.
                this.session.activeContext = this.context;
                final HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                httpResponse.headers().add("Access-Control-Allow-Origin", "*");
                if (!this.session.outputFlushed && this.session.output != null) {
                    this.session.outputFlushed = true;
                    this.session.output.flush();
                }
                httpResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
                final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);
                boolean keepOpen = keepAlive;
                if (keepAlive) {
                    httpResponse.headers().add("Connection", "keep-alive");
                }
                else {
                    keepOpen = false;
                    HttpHeaders.setKeepAlive(httpResponse, false);
                }
                httpResponse.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
                HttpHeaders.setContentLength(httpResponse, httpResponse.getContent().readableBytes());
                // The whole write is guarded. Any exception while getting or writing the channel
                // falls through to closing it.
                try {
                    final Channel channel = this.context.getChannel();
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
        // A cli URL has one character after cliPath, the command letter S, P, C or Q tested below,
        // and then a Base64-encoded session hash. If decoding fails, the hash becomes "a", which
        // is looked up like any other key.
        final int index = this.url.indexOf(BrowserCommandHandler.cliPath);
        if (index >= 0) {
            String hash = null;
            try {
                final String encodedHash = this.url.substring(index + BrowserCommandHandler.cliPath.length() + 1);
                hash = new String(Base64.decode(encodedHash));
            }
            catch (Exception ex4) {
                hash = "a";
            }
            final ClientSession client = this.server.allSessions.get(hash);
            String answer = "";
            boolean closeAfter = false;
            if (client != null) {
                // S is a liveness check. It answers "ALIVE" and resets the timeouts only when the
                // client is not disposed; otherwise the answer stays empty.
                if (this.url.indexOf(BrowserCommandHandler.cliPath + "S") >= 0) {
                    if (!client.isDisposed()) {
                        answer = "ALIVE";
                        try {
                            client.resetTimeouts();
                        }
                        catch (Exception ex5) {}
                    }
                }
                else if (this.url.indexOf(BrowserCommandHandler.cliPath + "P") >= 0) {
                    if (client.getOutput() instanceof Rdesktop) {
                        try {
                            final solvotix.tsweb.juergenwagner.rdp.clipboard.ClipboardState clipboard = ((Rdesktop)client.getOutput()).settings.clipboard;
                            if (clipboard != null && !clipboard.busy) {
                                synchronized (clipboard.lock) {
                                    if (client.getDesktopInput() != null && client.getOutput().isActive()) {
                                        clipboard.busy = true;
                                        client.getDesktopInput().keyDown("!.!C");
                                        client.getDesktopInput().keyUp(":.:C");
                                        if (clipboard.busy) {
                                            clipboard.lock.wait(3000L);
                                            clipboard.busy = false;
                                        }
                                        answer = clipboard.clipText;
                                        clipboard.clipText = "";
                                    }
                                }
                            }
                        }
                        catch (Exception ex6) {
                            System.out.println("Error getting clip: " + ex6.getMessage());
                        }
                    }
                    else if (client.getOutput() instanceof Vnc) {
                        try {
                            final com.dramerio.vpn.clipboard.ClipboardState vncClipboard = ((Vnc)client.getOutput()).clipboard;
                            if (vncClipboard != null && !vncClipboard.busy) {
                                synchronized (vncClipboard.lock) {
                                    if (client.getDesktopInput() != null && client.getOutput().isActive()) {
                                        vncClipboard.busy = true;
                                        client.getDesktopInput().keyDown("!.!C");
                                        client.getDesktopInput().keyUp(":.:C");
                                        if (vncClipboard.busy) {
                                            vncClipboard.lock.wait(3000L);
                                            vncClipboard.busy = false;
                                        }
                                        answer = vncClipboard.clipText;
                                        vncClipboard.clipText = "";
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
                    closeAfter = true;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex8) {}
                    if (!client.isAborted() && !(client instanceof PollingSession)) {
                        this.server.sendHttpResponse(this.context, this.request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
                        release();
                        return;
                    }
                    System.out.println("DISCONN BY BROWSER FROM PARENT: " + client);
                    answer = "CLOSING";
                    try {
                        if (client.getOutput() != null) {
                            if (client.getOutput() instanceof Rdesktop) {
                                final Rdesktop rdesktop = (Rdesktop)client.getOutput();
                                rdesktop.disconnect(rdesktop.settings.params);
                            }
                            else {
                                client.getOutput().disconnect();
                            }
                        }
                    }
                    catch (Exception ex9) {}
                    try {
                        client.getCommandHandler().removeSession(client);
                    }
                    catch (Exception ex10) {}
                }
                else if (this.url.indexOf(BrowserCommandHandler.cliPath + "Q") >= 0) {
                    closeAfter = true;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex11) {}
                    System.out.println("DISCONN INIT BY BROWSER FRAME: " + client);
                    answer = "ALIVE";
                    try {
                        if (client.getOutput() != null) {
                            if (client.getOutput() instanceof Rdesktop) {
                                final Rdesktop rdesktop = (Rdesktop)client.getOutput();
                                rdesktop.disconnect(rdesktop.settings.params);
                            }
                            else {
                                client.getOutput().disconnect();
                            }
                        }
                    }
                    catch (Exception ex12) {}
                    try {
                        client.getCommandHandler().removeSession(client);
                    }
                    catch (Exception ex13) {}
                }
            }
            // An empty answer is replaced by a fixed marker, so the body is never empty. An answer
            // can be empty because the hash is unknown, the client is disposed, or there is no
            // clipboard text.
            if (answer.length() == 0) {
                answer = "CLIP_PILCIA==";
            }
            final HttpResponse answerResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            answerResponse.headers().add("Access-Control-Allow-Origin", "*");
            answerResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
            final boolean keepAlive = HttpHeaders.isKeepAlive(this.request);
            boolean keepOpen = keepAlive;
            // The connection stays open only if the request asked for keep-alive and the command
            // was not C or Q.
            if (keepAlive && !closeAfter) {
                answerResponse.headers().add("Connection", "keep-alive");
            }
            else {
                keepOpen = false;
                HttpHeaders.setKeepAlive(answerResponse, false);
            }
            answerResponse.setContent(ChannelBuffers.copiedBuffer(answer, CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(answerResponse, answerResponse.getContent().readableBytes());
            final Channel answerChannel = this.context.getChannel();
            if (answerChannel.isOpen()) {
                final ChannelFuture answerWrite = answerChannel.write(answerResponse);
                if (!keepOpen) {
                    answerWrite.addListener(ChannelFutureListener.CLOSE);
                }
            }
            else if (answerChannel.isConnected()) {
                try {
                    answerChannel.close();
                }
                catch (Exception ex14) {}
            }
            release();
            return;
        }
        // Taken before the tunnel parameters are parsed and passed to TunnelTask, so its timing
        // includes this parsing.
        final long startTime = System.nanoTime();
        // The text after tunnelPath is Base64-decoded into params. If decoding fails, params
        // becomes "a", which has no server field and goes straight to TunnelTask.
        int paramsAt = this.url.indexOf(BrowserCommandHandler.tunnelPath);
        if (paramsAt >= 0) {
            paramsAt += BrowserCommandHandler.tunnelPath.length();
            String params = null;
            try {
                final String encodedParams = this.url.substring(paramsAt);
                params = new String(Base64.decode(encodedParams));
            }
            catch (Exception ex16) {
                params = "a";
            }
            // Params whose server field is already empty skip forwarding. For example,
            // "a=1;server=host;timing=5" gives serverAt 3 and timingAt 15, so the target is
            // "host". Params become "a=1;server=;timing=5", are re-encoded into the URL and
            // forwarded.
            if (params.indexOf(";server=;timing=") == -1) {
                final int serverAt = params.indexOf(";server=");
                if (serverAt >= 0) {
                    final String afterServer = params.substring(serverAt + 8);
                    int timingAt = afterServer.lastIndexOf(";timing=");
                    if (timingAt >= 0) {
                        // lastIndexOf was taken in afterServer. Adding serverAt + 8, the length of
                        // ";server=", turns it into an index in params.
                        timingAt += serverAt + 8;
                    }
                    // A timing marker placed right after ";server=" would make the target empty.
                    // The strict comparison rules that out.
                    if (timingAt >= 0 && timingAt > serverAt + 8) {
                        final String targetServer = params.substring(serverAt + 8, timingAt);
                        params = params.substring(0, serverAt) + ";server=" + params.substring(timingAt);
                        try {
                            final String rewrittenUrl = this.url.substring(0, paramsAt) + Base64.encode(params.getBytes("UTF-8"));
                            this.server.forwardToServer(this.context, this.event, this.request, targetServer, rewrittenUrl);
                            release();
                            return;
                        }
                        catch (Exception ex17) {}
                    }
                }
            }
            // This runs for local tunnels, and also when the forward step throws. Each tunnel gets
            // its own new thread.
            new Thread(new TunnelTask(this.context, params, this.server, this.request, startTime)).start();
            release();
            return;
        }
        // filesPath is cut out of the URL, leaving one slash at the join, and a ".jwnxyz" suffix
        // is stripped (7 characters, also before a query). For example, "/x" + filesPath +
        // "/a.txt.jwnxyz?d=1" becomes "/x/a.txt?d=1".
        final int filesAt = this.url.indexOf(BrowserCommandHandler.filesPath);
        if (filesAt >= 0) {
            final String beforeFiles = this.url.substring(0, filesAt);
            final String afterFiles = this.url.substring(filesAt + BrowserCommandHandler.filesPath.length());
            if (beforeFiles.endsWith("/") || afterFiles.startsWith("/")) {
                this.url = beforeFiles + afterFiles;
            }
            else {
                this.url = beforeFiles + "/" + afterFiles;
            }
            if (this.url.endsWith(".jwnxyz")) {
                this.url = this.url.substring(0, this.url.length() - 7);
            }
            else {
                final int suffixAt = this.url.indexOf(".jwnxyz?");
                if (suffixAt >= 0) {
                    this.url = this.url.substring(0, suffixAt) + this.url.substring(suffixAt + 7);
                }
            }
            // The request URI is rewritten so proxyDownload sees the cleaned path.
            this.request.setUri(this.url);
            // The download name is the decoded path after its last "/" or "\", whichever comes
            // later. With neither separator, the whole path is used.
            String fileName = StaticFileHandler.decodePath(this.url);
            final int lastSlash = fileName.lastIndexOf("/");
            final int lastBackslash = fileName.lastIndexOf("\\");
            int lastSeparator = (lastSlash > lastBackslash) ? lastSlash : lastBackslash;
            if (lastSeparator >= 0) {
                fileName = fileName.substring(lastSeparator + 1);
            }
            this.server.proxyDownload(this.context, this.event, this.request, fileName);
            release();
            return;
        }
        if (this.url.indexOf(BrowserCommandHandler.uploadPath) >= 0) {
            BrowserCommandHandler.handleUploadRequest(this.context, this.request, this.url);
        }
        else if (this.url.indexOf(BrowserCommandHandler.folderPath) >= 0) {
            BrowserCommandHandler.handleFolderRequest(this.context, this.request, this.url);
        }
        else {
            // Three URL kinds lead to a websocket handshake; probe URLs also resolve through
            // resolveSocketLocation. An empty resolved location falls through to a 403.
            String websocketUri = "";
            boolean probe = false;
            if (this.url.contains(BrowserCommandHandler.websocketPath)) {
                websocketUri = this.server.resolveSocketLocation(this.request, this.context, this.url);
            }
            else if (this.url.contains(BrowserCommandHandler.flashSocketPath)) {
                websocketUri = this.server.resolveConnectLocation(this.request, this.context, this.url);
            }
            else if (this.url.contains(BrowserCommandHandler.websocketProbePath) || this.url.contains(BrowserCommandHandler.flashSocketProbePath)) {
                probe = true;
                websocketUri = this.server.resolveSocketLocation(this.request, this.context, this.url);
            }
            if (!websocketUri.isEmpty()) {
                final ChannelPipeline pipeline = this.context.getChannel().getPipeline();
                // The aggregator is removed from the pipeline before the upgrade. "traffic" is
                // removed only when an SslHandler is present too.
                pipeline.remove("aggregator");
                if (pipeline.get(SslHandler.class) != null && pipeline.get("traffic") != null) {
                    pipeline.remove("traffic");
                }
                System.out.println(websocketUri);
                // The factory is built with no subprotocols and extensions disallowed. A null
                // handshaker means the client's websocket version is unsupported, and the
                // factory's own error response is sent.
                final WebSocketServerHandshakerFactory webSocketServerHandshakerFactory = new WebSocketServerHandshakerFactory(websocketUri, null, false);
                final WebSocketServerHandshaker handshaker = webSocketServerHandshakerFactory.newHandshaker(this.request);
                if (handshaker == null) {
                    webSocketServerHandshakerFactory.sendUnsupportedWebSocketVersionResponse(this.context.getChannel());
                    System.out.println("Websocket version not supported!");
                    release();
                    return;
                }
                handshaker.handshake(this.context.getChannel(), this.request).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
                // A normal socket is registered with the server. A probe instead gets two frames:
                // the handshake text, then a W.tunPort script holding publicPort followed by the
                // label. For example, port 443 with no label gives "W.tunPort('443');".
                if (!probe) {
                    this.server.registerSocket(this.context);
                }
                else {
                    final String handshakeText = this.server.buildHandshakeText();
                    this.context.getChannel().write(new TextWebSocketFrame(handshakeText));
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
