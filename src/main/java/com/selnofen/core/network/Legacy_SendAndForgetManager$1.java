package com.selnofen.core.network;

/**
 * Retry step: releases the send guard and then tries again.
 */
final class Legacy_SendAndForgetManager$1
		implements Runnable {
	private Legacy_SendAndForgetManager manager;

	Legacy_SendAndForgetManager$1(Legacy_SendAndForgetManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// The guard stays held through the whole retry delay, which keeps other attempts from
		// sending meanwhile.
		manager.sending.set( false );
		Legacy_SendAndForgetManager.sendIfReady( manager );
	}
}
