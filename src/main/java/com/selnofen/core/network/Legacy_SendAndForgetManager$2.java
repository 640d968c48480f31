package com.selnofen.core.network;

import com.selnofen.core.io.JsonRequestItem;

import java.util.concurrent.TimeUnit;

/**
 * Handles the result of one sent item, identified by its queue key.
 */
final class Legacy_SendAndForgetManager$2
		implements NetworkCallback {
	private Legacy_SendAndForgetManager manager;
	private String key;
	private JsonRequestItem item;

	Legacy_SendAndForgetManager$2(Legacy_SendAndForgetManager manager, String key,
	                              JsonRequestItem item) {
		this.manager = manager;
		this.key = key;
		this.item = item;
	}

	@Override
	public final void onError(Object errorObject) {
		try {
			// Offline, the item stays queued untouched and the guard is released. The connected
			// callback restarts sending.
			if (!manager.connected.get()) {
				manager.sending.set(false);
				return;
			}
			Legacy_SendAndForgetManager.markForRetry(manager, key, item);
			Legacy_SendAndForgetManager.scheduleRetry(manager, TimeUnit.SECONDS);
		} catch (Throwable e2) {
			// errors while rescheduling are ignored
		}
	}

	@Override
	public final void onFinished(Object result) {
		// The item is removed only after success, so a crash mid-send leaves it queued.
		manager.requestQueue.remove(key);
		manager.sending.set(false);
		Legacy_SendAndForgetManager.requestSend(manager);
	}

}
