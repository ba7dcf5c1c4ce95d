package com.selranex.socketjw;

public interface PrinterSession {
	void reset();
	void sendText(String key);
	void requestFile(String key);
}
