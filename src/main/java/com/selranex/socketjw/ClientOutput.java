package com.selranex.socketjw;

public interface ClientOutput {
	void stop();
	void resume(int mode);
	void signal(int mode);
	void flush();
	boolean isActive();
	void disconnect();
	void cancel();
}
