package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

public interface ClientSession {
	void sendScript(String data, boolean addToQueue);
	void sendText(String text, boolean addToQueue);
	void sendBatch(Object[] frames, int[] frameIndexes, int frameCount, String script, boolean addToQueue);
	ChannelFuture sendBuffer(ChannelBuffer data, boolean addToQueue);
	ChannelBuffer wrapFrame(byte[] data, String script);
	boolean isReady();
	boolean isActive();
	void setActive(boolean active);
	BrowserCommandHandler getCommandHandler();
	ClientOutput getOutput();
	void setOutput(ClientOutput out);
	ChannelHandlerContext getContext();
	void setContext(ChannelHandlerContext ctx);
	String getChannelKey();
	void setChannelKey(String channelKey);
	String getLabel();
	void setLabel(String label);
	void close();
	boolean isConnected();
	boolean isRegistered();
	void setPaused(boolean paused);
	void flush();
	void setMaxXhr(int maxXhr);
	boolean shouldReconnect();
	void setReconnect(boolean value);
	KeyboardInput getDesktopInput();
	void setDesktopInput(KeyboardInput keyboard);
	void dispose();
	boolean isDisposed();
	void resetTimeouts();
	boolean isAborted();
	boolean isDesktopStarted();
	void setDesktopStarted(boolean started);
	void sendMessage(String message);
}
