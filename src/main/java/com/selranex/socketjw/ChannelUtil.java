package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.util.CharsetUtil;

public final class ChannelUtil {

	private ChannelUtil() {
	}

	public static void setReadableSync(Channel ch, boolean readable, Object lock)
	{
		synchronized (lock)
		{
			setReadable(ch, readable);
		}
	}

	public static void setReadable(Channel ch, boolean readable)
	{
		if (ch != null && ch.isOpen())
		{
			if (ch.getPipeline() instanceof FlowPipeline)
				((FlowPipeline) ch.getPipeline()).setReadEnabled(readable);
			ch.setReadable(readable);
		}
	}

	public static void closeChannel(Channel ch, boolean flushFirst, Object lock)
	{
		if (ch == null)
			return;
		synchronized (lock)
		{
			if (!ch.isOpen())
				return;
			if (flushFirst)
				ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			else
				ch.close();
		}
	}

	public static ChannelBuffer addForwardHeaders(ChannelBuffer request, ChannelHandlerContext ctx)
	{
		String head = request.toString(CharsetUtil.ISO_8859_1);
		int eol = head.indexOf("\r\n");
		if (eol < 0)
			return request;
		String ip = ((InetSocketAddress) ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
		return ChannelBuffers.wrappedBuffer(request.slice(request.readerIndex(), eol + 2),
				ChannelBuffers.copiedBuffer("X-Forwarded-For: " + ip + "\r\n", CharsetUtil.ISO_8859_1),
				request.slice(request.readerIndex() + eol + 2, request.readableBytes() - eol - 2));
	}

	public static ByteArrayOutputStream fetch(String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			in.close();
			return out;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String readFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static void writeFile(String path, String content, boolean overwrite)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(path, !overwrite);
			out.write(content.getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("Cannot write " + path + ": " + e.getMessage());
		}
	}
}
