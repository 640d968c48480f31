package com.selnofen.core.network;

/**
 * Queued send attempt. It does nothing unless running, connected and not already sending.
 */
final class Legacy_SendAndForgetManager$5
		implements Runnable {
	private Legacy_SendAndForgetManager manager;

	Legacy_SendAndForgetManager$5(Legacy_SendAndForgetManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		Legacy_SendAndForgetManager.sendIfReady( manager );
	}
}
