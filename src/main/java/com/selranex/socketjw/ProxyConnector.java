/*
 * Relays a client connection to a backend chosen per request: the constructor records the default
 * target, and messageReceived inspects each incoming buffer before forwarding it. An HTTP request
 * line whose path starts with a forward key can switch the target and has its first path segment
 * removed, while socket-io style paths hand the channel to a different pipeline and remove this
 * handler. Until the backend connection exists, bytes are buffered in pendingBytes behind the
 * shared lock, and a BackendConnectTask and WriteListener (via connectBackend) take over and later
 * drain them through accumulate(null, false). Writes to either side count pending bytes on
 * FlowPipeline, and reading on the other side is paused or resumed at maxBufferSize and chunkSize.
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

public final class ProxyConnector extends SimpleChannelUpstreamHandler {
  
  BackendRelayHandler backendHandler = null;
  
  /**
   * True while requests are routed by sniffing; cleared when a forward entry matches, and passed
   * to the backend handler and write listener at connect time.
   */
  private volatile boolean sniffing = true;  
  /**
   * Forward key (the first path segment) of the current non-default target; empty means the
   * default target is in use.
   */
  private String currentTarget = "";  
  private String requestPath = "";
  
  private int protocolType = 0;
  
  /**
   * 1 while pendingBuffer holds a short fragment waiting to be joined or flushed, 0 otherwise;
   * read and written through pendingState(int).
   */
  private volatile int pendingState = 0;
  
  /**
   * Fragment of fewer than two bytes held back so that the next message can be sniffed together
   * with it.
   */
  private ChannelBuffer pendingBuffer = null;
  
  private boolean ssl = false;
  
  private volatile boolean exceptionHandled = false;
 
  /**
   * Set once held bytes reach the backend; channelClosed uses it to choose between a graceful
   * close that flushes queued writes and an immediate close.
   */
  volatile boolean written = false;
  
  /**
   * Current backend host and port; they start as the constructor arguments and are swapped when a
   * forward entry matches or the default target is restored.
   */
  String targetHost = null;
  
  int targetPort;
  
  /**
   * Default target kept so that a request without a forward key can switch back to it.
   */
  private String originalHost = null;
  
  private int originalPort;
  
  /**
   * Guards the target switch and the connecting/drained handoff between messageReceived and the
   * connect path.
   */
  Object lock = new Object();
  
  /**
   * Key prefix for the client channel factory: the local port plus a colon, with "SSL:" in front
   * for TLS clients; both strings stay empty if the local address can't be read.
   */
  private String hostPrefix = "";
  
  private String portString = "";
  
  /**
   * Assigned from the connect future before the connection completes, so a non-null value doesn't
   * mean it is connected.
   */
  Channel backendChannel = null;
  
  Channel clientChannel = null;

  /**
   * Offset of the '/' that ends the first path segment, or minus the offset of the space that ends
   * the path; a negative value v is normalised to -v - 1 before use.
   */
  int pathIndex = 0;
  
  /**
   * True while a backend connection is being set up; further messages are only appended to
   * pendingBytes until drained is set.
   */
  private volatile boolean connecting = false;
  
  /**
   * Set when the buffered bytes are taken out by accumulate(null, false); after that, messages are
   * written straight to backendChannel.
   */
  volatile boolean drained = false;
  
  volatile boolean backendConnected = false;
    
  /**
   * Bytes received before the backend connection is usable, appended in order of arrival.
   */
  private volatile byte[] pendingBytes = null;
  
  private volatile byte[] headerBytes = null;
  
  /**
   * Set by the first channelClosed call or when the channel is handed to another pipeline; it also
   * stops a new FlushScheduler from being created.
   */
  public volatile boolean closed = false;
  
  /**
   * When true, channelClosed leaves the backend channel open.
   */
  public volatile boolean keepOpen = false;
  
  /**
   * Created lazily for the first short fragment and stopped, flushed and cleared on close or
   * pipeline handoff.
   */
  FlushScheduler flushScheduler = null;
      
  public ProxyConnector(Channel clientChannel, String targetHost, int targetPort, int pathIndex) {    
    
    this.clientChannel = clientChannel;
    this.targetHost = targetHost;
    this.targetPort = targetPort;
    this.originalHost = targetHost;
    this.originalPort = targetPort;    
    this.pathIndex = pathIndex;
    
    // TLS is detected from an SslHandler already present in the client pipeline.
    ssl = this.clientChannel.getPipeline().get(SslHandler.class) != null;
    
    if (this.clientChannel.isOpen()) {
      try {
        portString = ((InetSocketAddress) this.clientChannel.getLocalAddress()).getPort() + "";
        hostPrefix = portString + ":";
        if (ssl) hostPrefix = "SSL:" + hostPrefix;
        
      } catch (Exception e) {}          
    }  
  }

  void setBackendConnected(boolean backendConnected) {
    this.backendConnected = backendConnected;
  }
  
  void setWritten(boolean written) {
    this.written = written;
  }
  
  void setExceptionHandled(boolean exceptionHandled) {
    this.exceptionHandled = exceptionHandled;
  }
     
  /**
   * Has three modes chosen by the arguments: compacting removes the first path segment from
   * pendingBytes, a null message drains and returns the buffer, and any other message is appended.
   * Only the drain mode returns data; the other two return null.
   */
  public final synchronized byte[] accumulate(ChannelBuffer message, boolean compacting)   { 
    
    if (compacting) {
      if (!NSIOServer.webServerEnabled) return null;
      // Same normalisation as in messageReceived: a space at offset 10 was stored as -10 and
      // becomes 9, the last byte of the segment.
      if (pathIndex < 0) pathIndex = -pathIndex - 1;
      
      // Nothing to cut if no bytes are buffered or the offset lies outside them.
      if (pendingBytes == null || pathIndex >= pendingBytes.length) return null;
      
      int i = pathIndex;      
      
      // walk back to the space before the path and cut out the prefix segment
      while (i != 0) {        
        char b = (char) pendingBytes[i];
        if (b == ' ') {
          // Lands two bytes past the space, which keeps the "/" that starts the path.
          i += 2;
          break;
        }        
        i--;
      }
            
      // Example "GET /~~app/x HTTP/1.1" with pathIndex 10: the walk stops at the space at 3, so i
      // is 5, and the length drops by 10 - 5 + 1 = 6, removing "~~app/" to leave "GET /x
      // HTTP/1.1".
      byte[] clean = new byte[(pendingBytes.length - ((pathIndex - i)) - 1)];
      
      int index = 0;
      
      while (index != i) {
        clean[index] = pendingBytes[index];
        index++;
      }
      
      // Copies everything after pathIndex into place, starting at i, right after the kept prefix.
      for (int j = pathIndex + 1; j < pendingBytes.length; j++) {
        clean[i] = pendingBytes[j];
        i++;        
      }      
      
      pendingBytes = clean;    
                 
      return null;      
    } else 
    
    if (message == null) { 
      // Marks the handoff point: from here on, messageReceived writes to the backend directly
      // instead of buffering.
      drained = true;      
      
      // The caller gets a copy, and the field is cleared so that a later drain can't resend it.
      byte[] data = new byte[pendingBytes.length];
      System.arraycopy(pendingBytes, 0, data, 0, pendingBytes.length);
      
      pendingBytes = null;
      
      return data;      
    } else {  

    int dataLength = message.readableBytes();
        
    if (pendingBytes != null) {
      byte[] pendingCopy = new byte[pendingBytes.length + dataLength];
      System.arraycopy(pendingBytes, 0, pendingCopy, 0, pendingBytes.length);
      // Uses getBytes with an explicit index, so the message's reader index doesn't move.
      message.getBytes(message.readerIndex(), pendingCopy, pendingBytes.length, dataLength);
      pendingBytes = pendingCopy;
    } else {
      byte[] pendingCopy = new byte[dataLength];
      message.getBytes(message.readerIndex(), pendingCopy, 0, dataLength);
      pendingBytes = pendingCopy;
    }
    
    return null;
  }
  }
   
  // -100 reads the state, any other value sets it
  private synchronized int pendingState(int state) {
    
    if (state == -100) return pendingState;
    
    pendingState = state;
    
    return state;
  
  }
  
  /**
   * Runs for every client buffer: joins short TLS fragments, sniffs the request line, may rewrite
   * the path or switch the target, may hand the channel to another pipeline, and then either
   * buffers the bytes or writes them to the backend with backpressure.
   */
  @Override
  public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
    
    ChannelBuffer message = (ChannelBuffer) e.getMessage();
    
    int messageLength = message.readableBytes();
    
    if (ssl) {
      
      // At least two bytes are needed for the request sniff below, so a shorter buffer is either
      // held or joined to the one already held.
      if (messageLength < 2) {
        if (pendingBuffer == null) {         
          // The scheduler is created under this monitor and never after close, so two threads
          // can't both create one.
          if (flushScheduler == null) {
            
            synchronized (this) {
              if (flushScheduler == null && !closed) flushScheduler = new FlushScheduler(this);              
            }
                      
          }
          // No scheduler means the connection was already closed, and the fragment is dropped.
          if (flushScheduler == null) return;
          synchronized (flushScheduler) {
            pendingBuffer = message;
            pendingState(1);  
            flushScheduler.requestFlush();
          }
          return;
        }                
        
        // A second short fragment arrived: cancel the scheduled flush and join the two before
        // sniffing.
        synchronized (flushScheduler) {
          flushScheduler.reset();
          message = ChannelBuffers.copiedBuffer(pendingBuffer, message);
          pendingState(0);
          pendingBuffer = null;           
        }
        
        messageLength = message.readableBytes();        
      } else {        
        
        // A full-sized buffer arrived while a fragment was held, so the fragment is put in front
        // of it.
        if (pendingState(-100) == 1) {
          synchronized(flushScheduler) {
            flushScheduler.reset();
            pendingState(0);
            if (pendingBuffer != null) message = ChannelBuffers.copiedBuffer(pendingBuffer, message);
            pendingBuffer = null;            
          }
          
          messageLength = message.readableBytes();          
        }
        
      }
    }
    
    // -1 marks a byte that isn't there, so short buffers can't match any byte test.
    short b0 = messageLength > 0 ? message.getUnsignedByte(message.readerIndex()) : -1;
    
    short b1 = messageLength > 1 ? message.getUnsignedByte(message.readerIndex() + 1) : -1;
    
    // plainMessage keeps the unrewritten request for the handoff and default-target cases below.
    if (messageLength > 1 && ProxyUtil.isHttpRequest(b0, b1, message)) {
      
      sniffing = true;
      
      ChannelBuffer plainMessage = message;
      
      short b2 = -1;
      short b3 = -1;
      short b4 = -1;
      
      if (messageLength > 5) b2 = message.getUnsignedByte(message.readerIndex() + 5);
      if (messageLength > 6) b3 = message.getUnsignedByte(message.readerIndex() + 6);
      if (messageLength > 7) b4 = message.getUnsignedByte(message.readerIndex() + 7);
      
      // Bytes at offsets 5 to 7 are the first bytes after the leading "/" of the path, for both 3-
      // and 4-letter methods.
      protocolType = ProxyUtil.detectRequestType(b2, b3, b4);
      
      if (protocolType > 0) {        
        
        int i = b0 == 'P' ? 8 : 7; // getting path for web server
        
        requestPath = "";
        
        boolean pathFound = false;
        
        // Collects the first path segment into requestPath until it meets a '/' or a space.
        while (i < messageLength) {          
          short b = message.getUnsignedByte(message.readerIndex() + i);
          if (b == 47) {
            pathIndex = i;
            pathFound = true;
            break;
          } else if (b == 32) {
            // The path ends with no '/' after the segment; unless redirects are disabled, the
            // client is redirected to the same path with a trailing slash and this message goes no
            // further.
            pathIndex = -i;                        
            pathFound = true;
            if (NSIOServer.disableThirdPermMoved) break;          
            int addIndex = message.readerIndex() + i - requestPath.length();
            // The redirect target is the three bytes in front of the collected segment, then the
            // segment and a "/".
            String fwd = (char) message.getUnsignedByte(addIndex - 3) + "" + (char) (message.getUnsignedByte(addIndex - 2)) + "" + (char) message.getUnsignedByte(addIndex - 1) + requestPath + "/";
            StaticFileHandler.sendRedirect(ctx, fwd);
                        
            return;          
          } else {
            requestPath += (char) b;            
          }
          i++;          
        }
        
        if (this.pathIndex < 0) pathIndex =  -pathIndex - 1;                        
        
        // A request line with no terminator in the buffer, or an offset past its end, closes the
        // client connection.
        if (!pathFound || pathIndex >= messageLength) {
          if (e.getChannel().isConnected()) e.getChannel().close();
          return;
        }
                
        byte[] data = new byte[message.readableBytes()];
        message.getBytes(message.readerIndex(), data);
        
        // Same segment cut as the compacting mode of accumulate, done here on a copy of the
        // message.
        i = pathIndex;
        
        // strip the first path segment from the request line
        while (i != 0) {
          char b = (char) data[i];
          if (b == ' ') {
            i += 2;
            break;
          }
          i--;
        }
        
        // Example without a trailing slash, "GET /~~app HTTP/1.1": pathIndex is 9 and i is 5, so 5
        // bytes go and "GET / HTTP/1.1" is left.
        byte[] clean = new byte[(data.length - ((pathIndex - i)) - 1)];
      
        int index = 0;
      
        while (index != i) {
          clean[index] = data[index];
          index++;
        }
      
        for (int j = pathIndex + 1; j < data.length; j++) {
          clean[i] = data[j];
          i++;
        }
      
        data = clean;
        
        message = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data);
        
        messageLength = message.readableBytes();
        
        // The sniff bytes are read again because the protocol check below must see the rewritten
        // path.
        b2 = -1;
        b3 = -1;
        b4 = -1;
    
        if (messageLength > 5) b2 = message.getUnsignedByte(message.readerIndex() + 5);
        if (messageLength > 6) b3 = message.getUnsignedByte(message.readerIndex() + 6);
        if (messageLength > 7) b4 = message.getUnsignedByte(message.readerIndex() + 7);
        
        // Reset so that a later compacting accumulate won't cut the same request again.
        pathIndex = 0;
        
        // Forward entries are keyed by "localhost/~~" plus the segment; each entry holds a host
        // string and an int array whose first element is the port.
        if (NSIOServer.hasForwards && protocolType == 2) {
          
          protocolType = 0;
          
          plainMessage = message;
          
          String fwdKey = "localhost/~~" + requestPath;     
          
          Object[] forwards = NSIOServer.forwards.get(fwdKey);
          
          if (forwards != null) {
            
            // A matching forward turns off the command-handler sniff below for this request.
            sniffing = false;
            
            int socketIoType = detectProtocol(b2, b3, b4, messageLength, message);
                        
            // A socket-io style path of type 3 on a forward moves the channel to a
            // ForwardRelayHandler: this connector is marked closed, its backend closed, HTTP
            // handlers removed, and the rewritten message is sent again through the new pipeline.
            if (socketIoType == 3) {
              if (backendHandler != null) {
                synchronized(backendHandler) {
                  backendHandler.autoRead = false;
                }
              }
              synchronized(this) {
                closed = true;
              }
              
              if (flushScheduler != null) {
                flushScheduler.stop();
                if (pendingBuffer != null) {
                  synchronized(flushScheduler) {                    
                    // Any held fragment goes to the current backend before that backend is closed.
                    flushBufferedFor(this, flushScheduler, backendHandler);
                  }
                }
                flushScheduler = null;
              }
              
              if (backendChannel != null) closeChannel(backendChannel);
              ctx.setAttachment(null);
              ctx.getChannel().setAttachment(null);
              ChannelPipeline cp = ctx.getPipeline();
              CustomPipeline clientPipeline = (CustomPipeline) cp;
              // Connection description taken from the client pipeline and passed on to the forward
              // handler.
              String connInfo = clientPipeline.remoteAddress + "," + clientPipeline.localAddress + "," +  clientPipeline.pipeName + "," + clientPipeline.tag + clientPipeline.label + "(#)";
              if (cp.get("handlerX") != null) cp.remove("handlerX");            
              if (cp.get("decoder") != null) cp.remove("decoder");
              if (cp.get("aggregator") != null) cp.remove("aggregator");
              if (cp.get("encoder") != null) cp.remove("encoder");
              if (cp.get("deflater") != null) cp.remove("deflater");
              if (cp.get("wsencoder") != null) cp.remove("wsencoder");
              if (cp.get("wsdecoder") != null) cp.remove("wsdecoder");
              if (cp.get("ws-encoder") != null) cp.remove("ws-encoder");
              if (cp.get("ws-decoder") != null) cp.remove("ws-decoder");                  
              if (cp.get("handler5") != null) cp.remove("handler5");
              cp.addLast("handler5", new ForwardRelayHandler(clientChannel, (String) forwards[0], ((int[]) forwards[1])[0], false, false, connInfo));
              cp.remove(this);
              
              UpstreamMessageEvent rm = new UpstreamMessageEvent(e.getChannel(), message, e.getRemoteAddress());
              // Client reads are paused while ownership changes hands.
              ChannelUtil.setReadableSync(ctx.getChannel(), false, lock);              
                            
              if (backendHandler != null) {
                synchronized(backendHandler) {
                  backendHandler = null;
                }
              }
              
              // Sent from this context after removing this handler, so only handlers later in the
              // pipeline, including the new relay, see it.
              ctx.sendUpstream(rm);
              
              return;
              
            }
            
            boolean change = false;
            Channel oldBackend = null;
  
            synchronized (this.lock) {
              // The backend is only replaced when the forward key differs from the current one;
              // repeats of the same key reuse the connection.
              if (!currentTarget.equals(requestPath)) {
                targetHost = (String) forwards[0];
                targetPort = ((int[]) forwards[1])[0];  
                currentTarget = requestPath;  
                change = true;                
                drained = false;
                connecting = false;
                written = false;
                oldBackend = backendChannel;
                backendChannel = null;              
              }
            }
            
            if (change) {           
              releaseBackend(ctx, oldBackend);              
            }          
          }        
        }  
        
      }
      
      if (sniffing) {     
        
        // Without a matching forward, any socket-io style path (types 1 to 3) goes to the server's
        // own HTTP command handler.
        int socketIoType = detectProtocol(b2, b3, b4, messageLength, message);
        
        if (socketIoType > 0) {
          if (backendHandler != null) {
            synchronized(backendHandler) {
              backendHandler.autoRead = false;
            }
          }
          synchronized(this) {
            closed = true;
          }
          if (flushScheduler != null) {
            flushScheduler.stop();
            if (pendingBuffer != null) {
              synchronized(flushScheduler) {
                
                flushBuffered(this, backendHandler, backendChannel);
                
              }
            }
            flushScheduler = null;
          }
          
          if (backendChannel != null) closeChannel(backendChannel);
          ctx.setAttachment(null);
          ctx.getChannel().setAttachment(null);          
          ChannelPipeline cp = ctx.getPipeline();          
          if (cp.get("handlerX") != null) cp.remove("handlerX");            
          if (cp.get("decoder") != null) cp.remove("decoder");
          if (cp.get("aggregator") != null) cp.remove("aggregator");
          if (cp.get("encoder") != null) cp.remove("encoder");
          if (cp.get("deflater") != null) cp.remove("deflater");
          if (cp.get("wsencoder") != null) cp.remove("wsencoder");
          if (cp.get("wsdecoder") != null) cp.remove("wsdecoder");
          if (cp.get("ws-encoder") != null) cp.remove("ws-encoder");
          if (cp.get("ws-decoder") != null) cp.remove("ws-decoder");                  
          if (cp.get("handler5") != null) cp.remove("handler5");          
          // Rebuilds the HTTP stack with an aggregator limited to 128 KiB before the command
          // handler.
          cp.addLast("decoder", new HttpRequestDecoder());
          cp.addLast("aggregator", new MessageAggregator(1024*128));
          cp.addLast("encoder", new HttpResponseEncoder());
          cp.addLast("deflater", new HttpContentCompressor());
          cp.addLast("handler5", NSIOServer.commandHandler);
          cp.remove(this);          
          
          // The command handler gets the original request, not the one with the segment removed.
          UpstreamMessageEvent rm = new UpstreamMessageEvent(e.getChannel(), plainMessage, e.getRemoteAddress());
          ChannelUtil.setReadableSync(ctx.getChannel(), true, lock);              
                        
          if (backendHandler != null) {
            synchronized(backendHandler) {
              backendHandler = null;
            }
          }
                    
          ctx.sendUpstream(rm);
          
          return;
        } else {          
          boolean change = false;
          Channel oldBackend = null;
          synchronized (this.lock) {
            // A request without a forward key while a forward target is active switches back to
            // the default target and drops the old backend.
            if (currentTarget.length() > 0) {
              targetHost = originalHost;
              targetPort = originalPort;
              currentTarget = "";
              change = true;
              drained = false;
              connecting = false;
              written = false;
              oldBackend = backendChannel;
              backendChannel = null;
              
            }
          }
          
          if (change) {       
            releaseBackend(ctx, oldBackend);
          }
          // The rewritten path is only kept when the web server is enabled, and forwarded-for
          // headers are added unless disabled.
          if (!NSIOServer.webServerEnabled) {
            message = plainMessage;
          } else if (!NSIOServer.disableXForward) {
            message = ChannelUtil.addForwardHeaders(message, ctx);
          }
        }
      }
    }
    
    // drained is checked again under lock, so a message that races with the drain is either
    // buffered before it or written after it, never lost between the two.
    if (!drained) {
      synchronized(lock) {
        if (drained) {
          // drained meanwhile: write straight to the backend below
        } else if (connecting) {
          
          // Another message already started the connect; this one joins the buffer in order.
          accumulate(message, false);          
          return;
        } else {
          // The first message of a new target starts the connect; BackendConnectTask runs on the
          // pipeline executor and the buffered bytes are sent once the connection is up.
          connecting = true;
          FlowPipeline clientPipe = (FlowPipeline) ctx.getChannel().getPipeline();
          synchronized(clientPipe) {
            if (!clientPipe.isReadEnabled()) clientPipe.setReadEnabled(true);
          }          
          accumulate(message, false);                    
          
          e.getChannel().getPipeline().execute(new BackendConnectTask(this, e, ctx));
          
          return;
          
        }
      }
    }
    
    // The backend pipeline counts the bytes in flight so that its writeComplete events can relieve
    // the pressure.
    FlowPipeline backendPipe = (FlowPipeline) backendChannel.getPipeline();
    
    backendPipe.addPendingBytes(message.readableBytes());
    backendChannel.write(message);    
    
    // The backlog is checked again under the client pipeline lock so that two threads don't both
    // toggle reads.
    if (backendPipe.pendingBytes() < NSIOServer.maxBufferSize) return;
    
    // backend is congested: stop reading from the client
    FlowPipeline clientPipe = (FlowPipeline) ctx.getChannel().getPipeline();
    synchronized (clientPipe) {
      if (clientPipe.isReadEnabled() && backendPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
        clientPipe.setReadEnabled(false);
        ctx.getChannel().setReadable(false);
      }
      return;
    }
    
  }
  
  /**
   * Writes a held short fragment to the connector's current backend, for callers that don't have
   * the backend channel at hand.
   */
  public static void flushBufferedFor(ProxyConnector connector, FlushScheduler scheduler, BackendRelayHandler handler) {
    
    if (connector.backendChannel == null) return; // nothing to flush to yet: the next fragment joins the held one
    
    flushBuffered(connector, handler, connector.backendChannel);
    
  }
  
  /**
   * Takes the held fragment and clears the state whatever happens; the fragment is only written
   * when the backend is open and a handler exists, and otherwise it is discarded.
   */
  private static void flushBuffered(ProxyConnector connector, BackendRelayHandler handler, Channel backend) {
    ChannelBuffer held = connector.pendingBuffer;
    connector.pendingBuffer = null;
    connector.pendingState = 0;
    if (held != null) {        
      if (backend != null && handler != null && backend.isOpen()) {
        boolean autoRead = true;
        synchronized(handler) {
          autoRead = handler.autoRead;
        }
        FlowPipeline backendPipe = (FlowPipeline) backend.getPipeline();
        backendPipe.addPendingBytes(held.readableBytes());
        backend.write(held);
        // With autoRead off on the backend handler, the bytes are still written, but no client
        // backpressure is applied and written isn't set.
        if (autoRead) {          
          if (backendPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
            FlowPipeline clientPipe = (FlowPipeline) connector.clientChannel.getPipeline();
            synchronized(clientPipe) {
              if (clientPipe.isReadEnabled() && backendPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
                clientPipe.setReadEnabled(false);
                connector.clientChannel.setReadable(false);
              }
            }
          }
          connector.written = true;
        }
      }        
    }
  }
    
  /**
   * Hands the old backend off when the target changes: client reads pause, the old handler stops
   * reading, a held fragment is written to the old backend, and then that backend is closed
   * gracefully.
   */
  private void releaseBackend(ChannelHandlerContext ctx, Channel oldBackend) {
    
    if (backendHandler != null) {
                
      // Reads stay paused; the connect path re-enables them through clientPipe.setReadEnabled when
      // the next backend starts.
      ChannelUtil.setReadableSync(ctx.getChannel(), false, lock);
            
      synchronized(backendHandler) {
        backendHandler.autoRead = false;
      }
            
      if (flushScheduler != null) {
        flushScheduler.stop();
        if (pendingBuffer != null) {
          synchronized(flushScheduler) {
            
            flushBuffered(this, backendHandler, oldBackend);
            
          }
        }
        
      }
      
      synchronized(backendHandler) {
        backendHandler = null;
      }
      
    }
    
    if (oldBackend != null) {

      closeChannel(oldBackend);
    }
    
  }
    
  /**
   * Opens a backend connection for the current target, with a channel factory shared by prefix,
   * host and port, and leaves completion to a WriteListener.
   */
  public final void connectBackend(MessageEvent e, ChannelHandlerContext ctx) {   
        
    ClientSocketChannelFactory factory = NSIOServer.getClientChannelFactory(hostPrefix + targetHost + ":" + targetPort);
    
    ClientBootstrap bootstrap = new ClientBootstrap(factory);
    
    ProxyPipelineFactory pipelineFactory = new ProxyPipelineFactory();
    
    ChannelPipeline cp = pipelineFactory.getPipeline();
    
    bootstrap.setPipelineFactory(pipelineFactory);
    
    bootstrap.setOption("tcpNoDelay", true);
    
    boolean backendSsl = false;
    
    {
      
      // Backend TLS is only set up for sniffed TLS clients aimed at the HTTP port when an
      // alternate port is configured; the assignment inside the condition runs only when the
      // earlier tests pass.
      if (sniffing && NSIOServer.altPort > 0 && (this.ssl || ((CustomPipeline) clientChannel.getPipeline()).label.equals(",ssl")) && (backendSsl = ProxyUtil.setupBackendSsl(cp)) && targetPort == NSIOServer.httpPort) {
        if (targetHost.equals(NSIOServer.mainHost)) {
          // For the main host the connection goes to the alternate port instead; targetPort keeps
          // that value for later connects.
          targetPort = NSIOServer.altPort;
        }
      }
    }
    
    backendHandler = new BackendRelayHandler(clientChannel, this, backendSsl, sniffing);
    
    cp.addLast("handler", backendHandler);
        
    try {
      
      ChannelFuture future = bootstrap.connect(new InetSocketAddress(targetHost, targetPort));
      
      backendChannel = future.getChannel();
      
      // The listener gets the same sniffing flag that the backend handler got.
      future.addListener(new WriteListener(this, e, sniffing, ctx));      
                  
    } catch (Throwable t) {      
      // A failure during setup closes the client instead of throwing out of the handler.
      if (clientChannel.isConnected()) clientChannel.close();            
      return;
    }
    
  }
        
  /**
   * These three events are overridden to do nothing, so they are not passed on to later handlers.
   */
  @Override
  public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
    
  }

  @Override
  public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) {
        
  }
    
  @Override
  public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
    
  }

  
  /**
   * Cleans up only on the first close: the closed flag is checked again under this monitor, and
   * keepOpen and the scheduler state are read there too.
   */
  @Override
  public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
     
    boolean alreadyClosed = closed;
    boolean keep = keepOpen;
    boolean sendClose = false;
    if (!alreadyClosed) synchronized (this) {
      alreadyClosed = closed;
      closed = true;
      sendClose = flushScheduler != null;
      keep = keepOpen;
    }
    
    if (!alreadyClosed) {
      
      ctx.getChannel().setAttachment(null);
      
      FlushScheduler scheduler = flushScheduler;
      if (sendClose && scheduler != null) {        
        scheduler.stop();
        // A held fragment is written to the backend before the backend is shut down.
        if (pendingBuffer != null) flushBufferedFor(this, scheduler, backendHandler);
        flushScheduler = null;
      }
      
      
      if (backendChannel != null && !keep) {
        
        boolean write = written;
        
        if (!write) synchronized(lock) {
          write = written;
        }
        
        // If data reached the backend, the close waits for queued writes; otherwise the connection
        // is dropped at once.
        if (write) {
          
          closeChannel(backendChannel);
          
        } else {
          
          if (backendChannel.isConnected()) backendChannel.close();
          
        }
        
      }
      backendHandler = null;
    }
  }

  /**
   * Only the first exception is acted on, and not at all once the connector is closed; the channel
   * is closed rather than rethrowing.
   */
  @Override
  public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
    
    boolean handled = exceptionHandled;
    boolean alreadyClosed = closed;
    if (!handled) synchronized (this) {
      handled = exceptionHandled;
      exceptionHandled = true;      
      alreadyClosed = closed;
    }
    
    if (handled || alreadyClosed) return;
    
    if (e.getChannel().isConnected()) e.getChannel().close();
    
  }
  
  /**
   * Counts finished writes to the client and throttles backend reads: reading resumes at or below
   * chunkSize and pauses at or above maxBufferSize, so a backlog between the two leaves the state
   * unchanged.
   */
  @Override
  public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
    
    Channel backend = backendChannel;
    FlowPipeline clientPipe = (FlowPipeline) ctx.getChannel().getPipeline();    
    
    // The count is removed before the null check, so it stays right even while no backend exists.
    clientPipe.removePendingBytes((int) e.getWrittenAmount());
    
    if (backend == null) return;
    
    FlowPipeline backendPipe = (FlowPipeline) backend.getPipeline();
    
    // resume or pause reading from the backend depending on the client's write backlog
    if (clientPipe.pendingBytes() <= NSIOServer.chunkSize) {
      
      synchronized(backendPipe) {
        if (!backendPipe.isReadEnabled() && clientPipe.pendingBytes() <= NSIOServer.chunkSize) {     
          backendPipe.setReadEnabled(true);
          backend.setReadable(true);
        }  
      }          
      
    } else {
      
      if (clientPipe.pendingBytes() < NSIOServer.maxBufferSize) return;
      synchronized(backendPipe) {
        if (clientPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
          if (backendPipe.isReadEnabled()) {            
            backendPipe.setReadEnabled(false);
            backend.setReadable(false);
          }
        }
      }      
      return;
    }
    
  }
  
  /**
   * Closes a channel after writes already queued, by writing an empty buffer with a CLOSE
   * listener; if that write throws, or the channel isn't open but still connected, it is closed
   * directly.
   */
  public static void closeChannel(Channel c) {
    if (c.isOpen()) {      
      try {
        c.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
      } catch (Exception e) {
        try {
          if (c.isConnected()) c.close();
        } catch (Exception e2) {}
      }
      return;
    }
    if (c.isConnected()) {
      try {
        c.close();        
      } catch (Exception e) {          
      }
    }
  }
  
  // Looks for a "socket" + separator + "io/" path: 1 or 3 for the plain form (3 when the next byte is 'w' or 'f'), 2 when shifted by one byte
  private static int detectProtocol(int b2, int b3, int b4, int messageLength, ChannelBuffer message) {    
    
    if (b2 == 's' && b3 == 'o' && b4 == 'c') {
      
      int i = message.readerIndex();      
      
      // The plain form needs bytes up to offset 14, so shorter buffers can't match; exactly 15
      // bytes gives type 1.
      if (messageLength < 15) return 0;
      
      short b5 = message.getUnsignedByte(i + 8);
        
      short b6 = message.getUnsignedByte(i + 9);
      
      short b7 = message.getUnsignedByte(i + 10);
      
      short b8 = message.getUnsignedByte(i + 11);
      
      short b9 = message.getUnsignedByte(i + 12);
      
      short b10 = message.getUnsignedByte(i + 13);
      
      short b11 = message.getUnsignedByte(i + 14);
      
      // The separator at offset 11 may be '.', ',' or '_'; the other letters must match exactly.
      if (b5 == 'k' && b6 == 'e' && b7 == 't' && b9 == 'i' && b10 == 'o' && b11 == '/' && (b8 == '.' || b8 == ',' || b8 == '_')) {
        if (messageLength < 16) return 1;
        
        b5 = message.getUnsignedByte(i + 15);
        
        if (b5 == 'w' || b5 == 'f') return 3;
        
        return 1;
      } else {
        return 0;
      }
    } else if (b3 != 's' || b4 != 'o' ||  (messageLength > 8 ? message.getUnsignedByte(message.readerIndex() + 8) : -1) != 'c') {
      return 0;
    } else {
      int i = message.readerIndex();
      if (messageLength < 16) return 0;
      short b5 = message.getUnsignedByte(i + 9);
      
      short b6 = message.getUnsignedByte(i + 10);
      
      short b7 = message.getUnsignedByte(i + 11);
      
      short b8 = message.getUnsignedByte(i + 12);
      
      short b9 = message.getUnsignedByte(i + 13);
      
      short b10 = message.getUnsignedByte(i + 14);
      
      short b11 = message.getUnsignedByte(i + 15);
      
      if (b5 == 'k' && b6 == 'e' && b7 == 't' && b9 == 'i' && b10 == 'o' && b11 == '/'  && (b8 == '.' || b8 == ',' || b8 == '_')) return 2;              
      
    }
    
    return 0;
    
  }

  /**
   * Delegates the unavailable response for the given host and port to StaticFileHandler.
   */
  public static void sendServerUnavailable(Object msg, Channel ch, String host, int port) {
    
    StaticFileHandler.sendServerUnavailable(msg, ch, host, port);
    
  }  
  
}
