package com.selranex.socketjw;

interface ClientListener {
	void sendClientSetup(ClientSession session);
	void startCleanup(ClientSession session);
	default void enqueue(ClientSession session) { sendClientSetup(session); }
	default void handleDisconnect(ClientSession session) { startCleanup(session); }
}
