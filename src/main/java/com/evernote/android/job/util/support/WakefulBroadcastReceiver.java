/*
 * Starts a service while holding a partial wake lock and frees that lock once the service reports
 * its work done. startWakefulService tags the intent with an integer request code under a key
 * built by decode, starts the service, gets the power service through a reflective call whose
 * names also come from decode, then acquires a lock and files it under that code.
 * completeWakefulIntent reads the same extra back and releases the matching lock. Both methods
 * share the static wakeLocks map and counter, guarded by the map's monitor.
 */
package com.evernote.android.job.util.support;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import java.lang.reflect.Method;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	// Decodes a string from the data table: each byte is the previous one plus a table entry plus 4.
	private static byte data[]; private static String decode(short indexKey, int lengthKey, int valueKey) {

		byte table[] = data;
		// Output length is 34 minus lengthKey; a lengthKey of 34 gives an empty array, so the
		// first store throws.
		byte[] out = new byte[34 - lengthKey];
		int hibyte = 0;
		int pos = 0;
		// Reading starts at 95 minus indexKey and the first byte is 119 minus valueKey, so callers
		// must choose keys that keep every read inside data.
		int index = 95 - indexKey;
		int value = 119 - valueKey;
		while (true) {
			out[pos] = (byte) value;
			if (pos == (34 - lengthKey) - 1)
				return new String(out, hibyte).intern();
			pos++;
			value = value + table[index] + 4;
			index++;
		}
	}

	private static void init() {
		data = (new byte[] { 91, -48, -66, -90, 9, -14, 10, -7, -10, -9, -58,
				49, 8, -5, 2, -19, 5, 2, -74, 17, 40, -5, 2, -19, 15, -8, -6,
				11, -37, 34, -10, -3, -19, 4, -30, 14, 9, 0, -17, -10, -2, 6,
				6, -10, -3, 11, -13, -46, 44, -7, -18, -1, -5, -6, 14, -3, -38,
				15, -6, -2, 0, 9, -21, 9, -5, 4, -22, 9, 29, -83, 61, -2, 13,
				-15, 9, -21, -73, 83, -26, 6, -10, -73, 72, -1, -16, 4, -79,
				69, -9, -72, -1, -26, 6, -10, -47, 9, -14, 10, -7, -10, -9,
				-58, 65, -2, -9, -4, -5, -1, -2, -74, 49, 8, -5, 2, -19, 5, 2,
				-74, 69, -26, 6, -10, 3, -1, -16, 4, -6, -9 });
	}

	static {
		// Fills data before any decode call can read it.
		init();
	}

	/**
	 * Holds the lock for each outstanding request code and also serves as the lock object for both
	 * public methods.
	 */
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	/**
	 * Starts at 1 because 0 is the value completeWakefulIntent treats as having no code.
	 */
	private static int nextRequestCode = 1;

	public static ComponentName startWakefulService(Context context,
			Intent intent) throws Throwable {

		synchronized (wakeLocks) {
			int requestCode = nextRequestCode;
			nextRequestCode++;
			// After Integer.MAX_VALUE the increment wraps negative and resets to 1, so handed-out
			// codes stay positive.
			if (nextRequestCode <= 0) {
				nextRequestCode = 1;
			}

			// Tagging happens before the start so the service can pass the same code back to
			// completeWakefulIntent.
			intent.putExtra(decode(data[37], data[37] , (byte) -data[66]), requestCode);
			ComponentName comp = context.startService(intent);
			// When no service matches, no lock is taken and the consumed code is never stored.
			if (comp == null) {
				return null;
			}

			String methodArg = decode((short) 31, data[68] , (byte) -data[7]);
			String className =  decode(data[0], data[27], (byte) -data[66]);

			Object powerService;
			try {
				Class<?> clz = Class.forName(className);
				Method method = clz.getMethod(decode(data[87], (byte) -data[50], (byte) -data[84]), new Class[] { String.class });
				powerService = method.invoke(context, new Object[] { methodArg });
			}catch (Throwable t){
				// Rethrows the wrapped cause, so an exception from the invoked method surfaces as
				// itself.
				throw t.getCause();
			}
			PowerManager pm = (PowerManager) powerService;

			String stringBuilder = decode(data[33], data[68] , data[37]) + comp.flattenToShortString();
			// Flag 1 is PowerManager.PARTIAL_WAKE_LOCK; the tag ends with the started component's
			// short name.
			PowerManager.WakeLock wl = pm.newWakeLock(1, stringBuilder);
			wl.setReferenceCounted(false);
			// The 60 * 1000 ms timeout caps wake time at one minute if completeWakefulIntent is
			// never called.
			wl.acquire(60 * 1000L);
			wakeLocks.put(requestCode, wl);

			return comp;
		}
	}

	public static boolean completeWakefulIntent(Intent intent) {

		int requestCode = intent.getIntExtra(
				decode(data[37], data[37] , (byte) -data[66]), 0);
		// An intent without the extra yields 0 and returns false without touching the map.
		if (requestCode == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock wl = wakeLocks.get(requestCode);
			// A missing lock, for example after a process restart emptied the static map, still
			// returns true.
			if (wl != null) {
				wl.release();
				wakeLocks.remove(requestCode);
			} else {
				// We hold no wake lock for this intent.
			}
		}
		return true;
	}
}
