/*
 * Keeps a disk-backed queue of JSON POST requests per instance key and sends them one at a time
 * while the device is connected. postJsonStringToUrl stores an item and queues a SendAttempt on a
 * one-thread scheduler; sendIfReady checks the running, connected and sending flags, then
 * sendNextRequest hands the head item to the network manager. ResponseCallback removes the item on
 * success, or counts a retry and schedules a RetryStep one second later on error. Network events
 * from NetworkEventsReceiver flip the connected flag and, on connect, trigger another attempt.
 */
package com.selnofen.core.network;

import android.content.Context;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.SerializeException;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Legacy_SendAndForgetManager {

	/**
	 * Byte table read by decodeString; the static block below fills it before any key or tag is
	 * decoded.
	 */
	private static byte[] stringTable;

	static {
		initStringTable();
	}

	/**
	 * With one thread, every SendAttempt and RetryStep runs in turn, so two scheduled checks never
	 * overlap.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool( 1 );

	private final INetworkManager networkManager;
	private final NetworkEventsReceiver networkEventsReceiver;

	/**
	 * Starts false, so nothing is sent after start until a connected event arrives.
	 */
	AtomicBoolean connected = new AtomicBoolean( false );
	AtomicBoolean running = new AtomicBoolean( false );
	/**
	 * Guards against more than one request in flight; set by the compare-and-set in sendIfReady
	 * and cleared on success, on an empty queue, on an error while disconnected, or by RetryStep.
	 */
	AtomicBoolean sending = new AtomicBoolean( false );
	/**
	 * Items stay here until a success removes them, so they outlive stop and a disconnection.
	 */
	final BaseRestrictedFolder<JsonRequestItem> requestQueue;
	/**
	 * On connect, marks the manager connected and queues an attempt so waiting items are sent.
	 */
	private SuccessCallback connectedCallback = new SuccessCallback() {

		@Override
		public final void onFinished(Object result) {
			connected.set( true );
			requestSend( Legacy_SendAndForgetManager.this );
		}
	};

	private SuccessCallback disconnectedCallback = new SuccessCallback() {

		@Override
		public final void onFinished(Object result) {
			connected.set( false );
		}

	};

	final static Logger logger = new Logger();
	private final String instanceKey;
	private final Context context;

	/**
	 * One manager per instance key, guarded by the synchronized factory methods.
	 */
	private static final HashMap< String, Legacy_SendAndForgetManager > instances = new HashMap< String, Legacy_SendAndForgetManager >();

	// Queues a send attempt on the scheduler.
	static void requestSend(Legacy_SendAndForgetManager manager) {
		manager.scheduler.execute( new SendAttempt( manager ) );
	}

	// Counts a failed attempt and stores the item again under its key.
	static void markForRetry(Legacy_SendAndForgetManager manager, String key, JsonRequestItem item) {
		// If a success or an earlier failure already removed the entry, the retry is not counted
		// and nothing is written back.
		if ( !manager.requestQueue.contains( key ) ) {
			return;
		}
		item.increaseNumberOfRetries();
		try {
			manager.requestQueue.replace( item, key );
		} catch ( FileNotFoundException e ) {
			CaughtExceptionManager.handleException( e );
		} catch ( SerializeException e ) {
			CaughtExceptionManager.handleException( e );
			// An item that cannot be serialized is dropped, while a missing file only reports the
			// error and leaves the entry as it was.
			manager.requestQueue.remove( key );
		}
	}

	/**
	 * Runs a RetryStep after one unit of the given time unit; ResponseCallback passes seconds, so
	 * the delay is one second.
	 */
	static void scheduleRetry(Legacy_SendAndForgetManager manager, TimeUnit unit) {
		manager.scheduler.schedule( new RetryStep( manager ), 1L, unit );
	}

	// Sends the next queued item only while started, connected and not already sending.
	static void sendIfReady(Legacy_SendAndForgetManager manager) {
		if ( !manager.running.get() ) {
			return;
		}
		if ( !manager.connected.get() ) {
			return;
		}
		// Only the caller that moves sending from false to true goes on, so a second attempt while
		// a request is in flight returns here.
		if ( !manager.sending.compareAndSet( false, true ) ) {
			return;
		}

		manager.sendNextRequest();
	}

	/**
	 * The queue folder sits in the app's files directory under the md5 of the key, with a size
	 * limit of 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private Legacy_SendAndForgetManager(String instanceKey, Context context, INetworkManager networkManager) throws IOException {
		this.context = context;
		this.instanceKey = instanceKey;
		final File baseDirectory = new File( context.getFilesDir(), Utility.md5(
				instanceKey ) );
		requestQueue = new BaseRestrictedFolder<JsonRequestItem>( baseDirectory,
				10 * 1024 * 1024 );
		this.networkManager = networkManager;
		networkEventsReceiver = new NetworkEventsReceiver( context );
	}

	/**
	 * Registers all three callbacks under the same decoded tag that stop later uses to unregister
	 * them.
	 */
	public void start() {
		networkManager.start( context );
		networkEventsReceiver.registerReceiver( context );
		networkEventsReceiver.registerCallback( GenericEventType.ConnectedByWiFi, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)), connectedCallback );
		networkEventsReceiver.registerCallback( GenericEventType.ConnectedByMobile, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)), connectedCallback );
		networkEventsReceiver.registerCallback( GenericEventType.NotConnected, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)), disconnectedCallback );

		// Set before the first attempt is queued, so that attempt passes the running check if the
		// device is already marked connected.
		running.set( true );
		scheduler.execute( new SendAttempt( this ) );
	}

	/**
	 * Clearing running makes any attempt still queued return without sending.
	 */
	public void stop() {
		networkManager.stop();
		running.set( false );
		networkEventsReceiver.unregisterCallback( GenericEventType.ConnectedByWiFi, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)) );
		networkEventsReceiver.unregisterCallback(
				GenericEventType.ConnectedByMobile, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)) );
		networkEventsReceiver.unregisterCallback(
				GenericEventType.NotConnected, decodeString((byte)(-stringTable[24]), 484, (byte)(stringTable[23] + 0x0000000000000001)) );
		networkEventsReceiver.unregisterReceiver( context );
	}

	/**
	 * Returns the existing manager when the key is taken, in which case the context and network
	 * manager given here are ignored.
	 */
	public static synchronized Legacy_SendAndForgetManager createInstance(String instanceKey, Context context,
	                                                                      INetworkManager networkManager) throws IOException {

		// falls back to the default key when none is given
		if ( instanceKey == null ) {
			instanceKey = decodeString(stringTable[21], (short)(stringTable[21] | 0x162), stringTable[169]);

		}
		if ( !instances.containsKey( instanceKey ) ) {
			Legacy_SendAndForgetManager result = new Legacy_SendAndForgetManager( instanceKey, context,
					networkManager );
			instances.put( instanceKey, result );
			return result;
		}
		return getInstance( instanceKey );
	}

	/**
	 * Returns null when no manager was created for the key.
	 */
	public static synchronized Legacy_SendAndForgetManager getInstance(String instanceKey) {
		// falls back to the default key when none is given
		if ( instanceKey == null ) {
			instanceKey = decodeString(stringTable[21], (short)(stringTable[21] | 0x162), stringTable[169]);
		}
		return instances.get( instanceKey );
	}

	public void postJsonStringToUrl(String url, String jsonData) {
		// The deadline is now plus 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which fits in an int.
		JsonRequestItem jRItem = new JsonRequestItem(url, jsonData, System.currentTimeMillis()
				+ (1000 * 60 * 60 * 24 * 7 /* one week */));
		// Items may be added before start; they wait in the folder until the manager is running
		// and connected.
		requestQueue.put(jRItem);
		scheduler.execute( new SendAttempt( this ) );
	}

	final void sendNextRequest() {
		JsonRequestItem nextItem = null;
		// entries that cannot be read are dropped until a readable one (or none) is left
		while ( true ) {
			try {
				nextItem = requestQueue.peek();
				break;
			} catch ( SerializeException e ) {
				CaughtExceptionManager.handleException( e );
				requestQueue.remove();
			}
		}

		if ( nextItem == null ) {
			// With nothing left, sending is cleared so the next post or connect event can start
			// again.
			sending.set( false );
		}
		else {
			// The item's timestamp as text is the key that ResponseCallback later uses to remove
			// or rewrite this entry.
			final String itemKey = String.valueOf( nextItem.getItemTimestamp() );
			PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(
					nextItem.getUrl(), nextItem.getJsonData(), new ResponseCallback( this, itemKey, nextItem ), true);
			networkManager.addToRequestQueue( request, decodeString((byte)(stringTable[14]- 1), stringTable[187], (byte)(stringTable[187] | 0x0000000000000027)) );
		}
	}

	// Decodes an entry of the string table.
	private static String decodeString(byte lengthOffset, int start, short seed) {
		// Builds lengthOffset + 6 bytes: the first is 115 - seed and each next one is the previous
		// minus the next table entry minus one, reading from start + 4, so a length of 5 reads 4
		// entries; new String(chars, 0) gives each byte a zero high byte and intern makes equal
		// results the same object.
		int length = lengthOffset + 6;
		byte[] table = stringTable;
		byte[] chars = new byte[length];
		int value = 115 - seed;
		int index = start + 4;
		int i = 0;
		while (true) {
			int next = i + 1;
			chars[i] = (byte) value;
			if (next == length) {
				return new String(chars, 0).intern();
			}
			byte delta = table[index];
			index++;
			value = value - delta - 1;
			i = next;
		}
	}

	private static void initStringTable() {
		stringTable = new byte[] { 28, -6, 120, 56, -26, -3, 5, -3, -23, 25, 11, -19, -10, 9, 34, -46, 9, 29, -42, -4,
				10, 1, -16, 38, -21, -14, 12, -7, 1, -14, 81, -83, 12, -13, -5, 15, -15, -2, 83, -85, 18, -7, 13, -10,
				9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6, 60, -2, 8, -14, 12, -70,
				-10, -7, 14, -14, -2, 18, -18, -3, 75, -2, 1, -16, 42, -38, -6, -2, 18, -14, 10, -3, 60, -2, -2, 4,
				-2, 71, -2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6, 60,
				-2, 8, -14, 12, -79, -2, -6, 83, -74, 4, -9, 6, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15,
				-17, 15, 60, -2, 8, -14, 12, -70, -10, -7, 14, -14, -6, 10, -16, 12, 3, -19, 13, 18, -20, -16, 1, 8,
				3, -15, 47, -45, -7, 6, -7, 75, -2, 8, -14, 12, -68, -13, -4, -1, -4, 4, -5, 14, 0, 67, -74, -12, 14,
				-9, 76, -14, 12, -83, 12, -9, -3, -8, 16, -16, 12, 3, -20, 14, 27, -38, -6, -2, 18, -14, 10, -3, 60,
				-2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6, 60, -2, 8,
				-14, 12, -79, -2, -6, 83, -84, -2, 18, -18, -3, 14, 0, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37,
				15, -17, 15, 60, -2, 8, -14, 12, -81, 0, -5, -1, 9, 6, -11, -14, 88, -68, -13, -4, -1, -4, 4, -5, 14,
				0, 67, -71, -4, -4, 6, 68, -14, 12, -83, 12, -9, -3, -8, 16, 68, -66, -14, 9, 67, -85, 1, -8, 88, -66,
				-14, -2, -6, 11, 2, -14, 81, -80, 0, 8, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15,
				60, -2, 8, -14, 12, -88, 13, -4, -1, 75, -84, 13, -10, 9, 67, -80, 0, 8, -34, -2, 4, -21, 8, -9, -12,
				14, -9, 25, -19, -10, 9, -6, -6, 6, 35, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -83, 12, -16,
				-2, 2, 3, 77, -85, 11, 2, 68, -68, 1, -12, -1, 9, 0, -3, -9, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27,
				-37, 15, -17, 15, 60, -2, 8, -14, 12, -69, -12, 0, 70, -78, 83, -73, 6, -22, 16, 68, -81, 10, -14, -2,
				9, -11, -2, 14, 0, 67, -71, -4, -4, 6, 68, -85, 4, 78, -84, 13, -10, 9, -26, -3, 5, -3, -23, 25, 11,
				-19, -10, 9, 34, -46, 9, 29, -42, -4, 10, 1, -16, 38, -21, -14, 12, -7, 1, -14, 73, -2, -26, -3, 5, -3,
				-23, 25, 11, -19, -10, 9, 34, -46, 9, 29, -42, -4, 10, 1, -16, 38, -21, -14, 12, -7, 1, -14, 13, -10,
				9, 34, -35, -18, -2, 19, -12, 25, -20, -13, -5, 15, -15, -2, 75, -2, -6, 10, -16, 12, 3, -19, 13, 18,
				-20, -16, 1, 8, 3, -15, 47, -45, -7, 6, -7, 75, -2, 0, -5, -2, 41, -42, 3, 0, 26, -34, 1, 8, -6, 6, 18,
				-28, 25, -30, 5, 67, -2, 8, -14, 12, -70, -10, -7, 14, -14, -16, 12, 3, -20, 14, 27, -38, -6, -2, 18,
				-14, 10, -3, 13, -19, -12, 11, 28, -27, -21, 80, -2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37,
				15, -17, 15, 27, -30, 28, -28, -9, 6, 60, -2, 8, -14, 12, -84, 13, -10, 9, -6, -6, 6, 13, -10, 9, 20,
				-32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6, 60, -2, 8, -14, 12, -79, -2, 78,
				-79, 8, -16, -4, 7, -4, 6 };
	}


	/**
	 * Runs on the scheduler after the retry delay, releasing the sending flag and trying the next
	 * item, which may be the same one again.
	 */
	static final class RetryStep
			implements Runnable {
		private Legacy_SendAndForgetManager manager;

		RetryStep(Legacy_SendAndForgetManager manager) {
			this.manager = manager;
		}

		@Override
		public final void run() {
			manager.sending.set( false );
			Legacy_SendAndForgetManager.sendIfReady( manager );
		}
	}

	/**
	 * Completes one send: it holds the manager, the item's key and the item so the outcome can
	 * update that exact entry.
	 */
	static final class ResponseCallback
			implements NetworkCallback {
		private Legacy_SendAndForgetManager manager;
		private String key;
		private JsonRequestItem item;

		ResponseCallback(Legacy_SendAndForgetManager manager, String key,
		                 JsonRequestItem item) {
			this.manager = manager;
			this.key = key;
			this.item = item;
		}

		@Override
		public final void onError(Object errorObject) {
			try {
				// While disconnected no retry is scheduled; the item stays queued and the next
				// connect event triggers a new attempt.
				if (!manager.connected.get()) {
					manager.sending.set(false);
					return;
				}
				// The retry count is raised and stored before the delayed RetryStep, so the item
				// is saved with its new count before it is read again.
				Legacy_SendAndForgetManager.markForRetry(manager, key, item);
				Legacy_SendAndForgetManager.scheduleRetry(manager, TimeUnit.SECONDS);
			} catch (Throwable e2) {
				// errors while rescheduling are ignored
			}
		}

		@Override
		public final void onFinished(Object result) {
			// The entry is removed before sending is cleared, so the attempt queued next cannot
			// peek the same item again.
			manager.requestQueue.remove(key);
			manager.sending.set(false);
			Legacy_SendAndForgetManager.requestSend(manager);
		}

	}

	/**
	 * Queued by posts, connect events, start and successes; it sends only if sendIfReady lets it.
	 */
	static final class SendAttempt
			implements Runnable {
		private Legacy_SendAndForgetManager manager;

		SendAttempt(Legacy_SendAndForgetManager manager) {
			this.manager = manager;
		}

		@Override
		public final void run() {
			Legacy_SendAndForgetManager.sendIfReady( manager );
		}
	}
}
