package com.selranex.socketjw;

interface ClientListener {
	void sendClientSetup(ClientSession session);
	void startCleanup(ClientSession session);
	default void handleDisconnect(ClientSession session) { startCleanup(session); }
}
