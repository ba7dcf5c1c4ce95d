package com.selranex.socketjw;

public interface KeyboardInput {
	void tick();
	void keyDown(String key);
	void keyUp(String key);
}
