package com.selranex.socketjw;

final class FlowController {
	FlowController(ProxyHandler owner) {
	}

	final void schedule() {
	}

	final void cancel() {
	}

	final void stop() {
	}
}
