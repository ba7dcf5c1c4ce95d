/*
 * Answers a decoded policy request with a US-ASCII cross-domain policy, in CRLF lines, that lets
 * any domain reach NSIOServer.publicPort, then closes the connection once the write completes.
 * Errors also just close the connection.
 */
package com.selranex.socketjw.flashpolicy;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.NSIOServer;

public final class PolicyResponseHandler extends SimpleChannelUpstreamHandler {

    private static String NEWLINE = "\r\n";
    
    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (e.getChannel().isOpen()) {
            // The port is read from NSIOServer.publicPort on every request, so the policy follows
            // its current value; the CLOSE listener shuts the channel only after the write
            // finishes.
            e.getChannel().write(ChannelBuffers.copiedBuffer(new StringBuilder("<?xml version=\"1.0\"?>").
            append(NEWLINE).
            append("<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">").
            append(NEWLINE).
            append("<cross-domain-policy> ").append(NEWLINE).
            append("   <site-control permitted-cross-domain-policies=\"all\"/>").append(NEWLINE).
            append("   <allow-access-from domain=\"*\" to-ports=\"" + NSIOServer.publicPort + "\" secure=\"false\" />").append(NEWLINE).
            append("   <allow-http-request-headers-from domain=\"*\" headers=\"*\"/>").append(NEWLINE).
            append("</cross-domain-policy>").append(NEWLINE).toString(), CharsetUtil.US_ASCII)).
                    addListener(ChannelFutureListener.CLOSE);
            return;
        } if (e.getChannel().isConnected()) {
            // Reached only when the channel was not open, since the open branch returns.
            e.getChannel().close();
        }
    }
    
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // The exception is not passed further upstream; the connection is just closed if it is
        // still connected.
        if (e.getChannel().isConnected()) {
            e.getChannel().close();
        }
    }
}
