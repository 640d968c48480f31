/*
 * Fetches an advertising ID and a tracking flag from a bound remote service, called from a
 * background thread. fetchAdInfo first makes two reflective calls whose class and method names
 * come from decodeString. It then binds a BinderConnection and waits up to five seconds for its
 * binder on that connection's own single-thread executor. It reads both values through
 * RemoteInfoProxy transactions and unbinds afterwards. Every string it uses is rebuilt at run time
 * from the byte table that initStrings fills in the static initializer, so initStrings must run
 * before any decodeString call.
 */
package com.branevel;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.selnofen.core.log.Logger;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the advertising ID and the tracking flag by binding to a remote service.
 */
final class AdIdFetcher {
    private static final Logger logger;
    private static volatile boolean enabled;
    private static byte[] encodedStrings;
    private static int stringKeyOffset;
    private static int decodeCounterA;
    private static int decodeCounterB;

    static {
        initStrings();
        decodeCounterA = 0;
        decodeCounterB = 1;
        logger = new Logger();
        enabled = false;
    }

    /**
     * Decodes a string from {@link #encodedStrings}: starting at {@code offset + 5}, each byte is added
     * (minus 2) to a running value that begins at {@code 103 - seed * 2}.
     */
    private static String decodeString(short offset, short seed, int lengthKey) {
        byte[] data = encodedStrings;
        int position = -1;
        // The length comes only from lengthKey, so lengthKey must stay below 84: at 84 the array
        // is empty and the first store fails, and above 84 the array size is negative.
        int length = 84 - lengthKey;
        int value = 103 - seed * 2;
        int index = offset + 4;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            // index is bumped before it is read, so the first character is the seed value alone
            // and character k (k ≥ 1) adds data[offset + 4 + k] − 2; with seed 1 the first value
            // is 101, and a next byte of 4 makes the second 103.
            index++;
            position++;
            result[position] = (byte) value;
            if (position == last) {
                // The hibyte constructor maps each byte to the char with that low byte and a zero
                // high byte, so a negative running value turns into a char from 128 to 255.
                return new String(result, 0).intern();
            }
            byte delta = data[index];
            decodeCounterA = (decodeCounterB + 97) % 128;
            value = value + delta - 2;
            decodeCounterA = (decodeCounterB + 33) % 128;
        }
    }

    private static void initStrings() {
        encodedStrings = new byte[]{1, 111, 30, -5, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -34, 46, 1, 2, -7, 0, 19, -9, 8, 1, -62, 59, 0, 17, -49, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -28, 29, -25, 39, -6, 11, -69, 3, -7, 15, -11, 80, 3, 10, -71, -12, 68, 25, -87, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 86, -3, -77, 41, 42, 2, -6, 7, -5, -67, 85, -12, 15, 6, -11, -4, 4, -53, 0, 17, -34, 19, 4, 10, -8, 8, 0, -26, 39, -6, 11, 46, 1, 2, -7, 0, 19, -9, 8, 1, -76, 72, -3, 10, 5, -5, 1, 14, 0, -61, 53, 15, -8, 16, -1, -4, -3, -52, 74, -15, 11, -8, 7, 7, -5, 0, 17, -34, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8, -13, 21, -2, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8, -67, 53, 5, 17, -67, 61, -3, 3, 11, 8, -9, -1, 5, -2, 15, -66, 71, -12, 15, 6, -11, -4, 4, -53, 39, 3, -17, 19, 4, 32, 15, 2, 3, 7, -82, 68, 5, -67, 69, 0, 13, 2, -5, 1, -66, 72, 14, -1, 0, -75, 86, -10, -1, -67, 79, -10, 10, 7, -76, 86, -10, 12, -11, -2, 5};
        stringKeyOffset = 68;
    }

    /**
     * Sets the enabled flag.
     *
     * @param enabled the new value of the flag.
     */
    static void setEnabled(boolean enabled) {
        AdIdFetcher.enabled = enabled;
    }

    /**
     * Fetches the adID and tracking status. Must not be called on the main thread.
     *
     * @param context {@link ContextWrapper}.
     * @return the ad information.
     * @throws Exception if called on the main thread, if the service cannot be bound or if the lookup fails.
     */
    static AdInfo fetchAdInfo(ContextWrapper context) throws Exception {
        try {
            try {
                // The method blocks for up to five seconds on the binder, so calls from the main
                // looper are refused before any work starts.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    decodeCounterA = (decodeCounterB + 73) % 128;
                    String message = decodeString((short) 270, (byte) (encodedStrings[23] - 1), (byte) (encodedStrings[47] + 1));
                    throw new IllegalStateException(message);
                }
                decodeCounterB = (decodeCounterA + 59) % 128;
                Object lookupTarget;
                try {
                    // The first reflective call takes the context as its receiver; its result
                    // becomes the target of the second call below.
                    lookupTarget = Class.forName(decodeString((short) 177, encodedStrings[78], encodedStrings[251]))
                            .getMethod(decodeString((short) 161, encodedStrings[28], (byte) -encodedStrings[110]))
                            .invoke(context);
                } catch (Throwable throwable) {
                    // Reflection wraps a failure of the called method in an
                    // InvocationTargetException, so rethrowing the cause hands the caller the
                    // method's own exception.
                    throw throwable.getCause();
                }
                String lookupName = decodeString((short) 143, encodedStrings[49], (byte) (stringKeyOffset - 3));
                decodeCounterB = (decodeCounterA + 41) % 128;
                try {
                    // The arguments follow the (String, int) signature looked up below: the
                    // decoded name first, then 0.
                    Object[] args = new Object[2];
                    args[1] = 0;
                    args[0] = lookupName;
                    short classOffset = (short) encodedStrings[7];
                    byte classSeed = encodedStrings[78];
                    Class<?> lookupClass = Class.forName(decodeString(classOffset, classSeed, (byte) (classSeed | 0x30)));
                    byte methodSeed = encodedStrings[28];
                    lookupClass.getMethod(decodeString((short) 114, methodSeed, (byte) (methodSeed | 0x46)), String.class, int.class)
                            .invoke(lookupTarget, args);
                } catch (Throwable throwable) {
                    throw throwable.getCause();
                }

                BinderConnection connection = new BinderConnection();
                Intent intent = new Intent(decodeString((short) (stringKeyOffset | 0x98), encodedStrings[49], (byte) (encodedStrings[275] + 1)));
                intent.setPackage(decodeString((short) (stringKeyOffset | 0x83), encodedStrings[49], (byte) -encodedStrings[56]));
                // Flag 1 is Context.BIND_AUTO_CREATE; a false return means no binding exists, so
                // the finally block that unbinds is never reached.
                if (!context.bindService(intent, connection, 1)) {
                    short messageOffset = (short) (stringKeyOffset | 0x3b);
                    String message = decodeString(messageOffset, (byte) (messageOffset & 0x12), (byte) -encodedStrings[110]);
                    throw new IOException(message);
                }
                decodeCounterA = (decodeCounterB + 77) % 128;
                try {
                    // A connection may only be awaited once.
                    if (connection.connected) {
                        throw new IllegalStateException();
                    }
                    connection.connected = true;
                    // The executor thread blocks in take() until onServiceConnected delivers the
                    // binder; get throws a TimeoutException if none arrives within five seconds.
                    IBinder binder = (IBinder) connection.executor.submit(connection.new BinderAwaiter()).get(5L, TimeUnit.SECONDS);
                    RemoteInfoProxy proxy = new RemoteInfoProxy(binder);
                    // Transaction 1 reads the ID, then transaction 2 reads the flag, over the same
                    // binder.
                    String id = proxy.getId();
                    boolean trackingLimited = proxy.isTrackingLimited();
                    return new AdInfo(id, trackingLimited);
                } finally {
                    // Unbinding runs whether the lookup returned or threw, so a bound service is
                    // never left behind; this needs bindService to have succeeded, which the check
                    // above ensures. The executor's thread ends too, a waiting one interrupted.
                    context.unbindService(connection);
                    connection.executor.shutdownNow();
                }
            } finally {
                // The decoded result is discarded; this call runs on every exit path, after the
                // inner finally has unbound.
                decodeString((short) (encodedStrings[275] - 1), encodedStrings[23], encodedStrings[28]);
            }
        } catch (Throwable throwable) {
            // Any Throwable, checked or not, leaves unchanged and unwrapped through the throws
            // Exception clause.
            throw sneakyRethrow(throwable);
        }
    }

    /**
     * Because of erasure the cast to T is never checked at run time, so t is thrown as is while
     * the compiler treats it as unchecked; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Immutable holder for the two values read from the service.
     */
    static final class AdInfo {
        final String id;
        final boolean trackingLimited;

        AdInfo(String id, boolean trackingLimited) {
            this.id = id;
            this.trackingLimited = trackingLimited;
        }
    }

    /**
     * Client-side proxy for the remote advertising id service.
     */
    static final class RemoteInfoProxy implements IInterface {
        /**
         * Byte table read only by this class's decodeString, separate from the outer class's
         * table.
         */
        private static final byte[] encodedStrings = {59, 73, 2, -44, -17, -3, 58, -62, -13, -5, 3, -10, 2, 50, -56, -18, 5, -19, -2,
                1, 0, 49, -62, -11, -11, 64, -56, -8, -20, 64, -64, 0, -6, -14, -11, 6, -2, -8, -1, -18, 63, -64, -10,
                -11, 10, -18, -1, 8, -16, 57, -32, 3, -40, -23, 12, -18, -7, 6, -15, 5, -10, 2, 25, -32, 12, -23, -18,
                -9, 8, 1, -7};
        private static int decodeCounterA = 0;
        private static int decodeCounterB = 1;
        private IBinder binder;

        public RemoteInfoProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public final IBinder asBinder() {
            return binder;
        }

        /**
         * The reply goes through readException before readString, so an exception written by the
         * remote side is rethrown here instead of being read as data; both parcels are recycled on
         * every path.
         */
        final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                byte seed = encodedStrings[20];
                data.writeInterfaceToken(decodeString(seed, seed, seed).intern());
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * Transaction 2 sends the interface token and the int 1; any nonzero int in the reply
         * counts as limited tracking.
         */
        final boolean isTrackingLimited() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean trackingLimited;
            try {
                byte seed = encodedStrings[20];
                data.writeInterfaceToken(decodeString(seed, seed, seed).intern());
                decodeCounterA = (decodeCounterB + 113) % 128;
                data.writeInt(1);
                binder.transact(2, data, reply, 0);
                reply.readException();
                trackingLimited = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
            decodeCounterB = (decodeCounterA + 19) % 128;
            return trackingLimited;
        }

        /**
         * Decodes a string from {@link #encodedStrings}: starting at {@code 4 - offset * 3}, each byte
         * (plus 5) is subtracted from a running value that begins at {@code seed * 2 + 99}.
         */
        private static String decodeString(short offset, int lengthKey, short seed) {
            byte[] data = encodedStrings;
            // Here each unit of lengthKey removes three characters, so lengthKey must stay below
            // 23 for a positive length.
            int length = 68 - lengthKey * 3;
            byte[] result = new byte[length];
            // index is raised before each read, so the second character uses data[4 − offset * 3];
            // offset must keep every index read within the table.
            int index = 3 - offset * 3;
            int value = seed * 2 + 99;
            int position = 0;
            while (true) {
                result[position] = (byte) value;
                position++;
                if (position == length) {
                    return new String(result, 0);
                }
                index++;
                // Each step subtracts the byte plus 5; with seed 0 the first value is 99, and a
                // byte of 1 makes the next 93.
                value = value - data[index] - 5;
                decodeCounterB = (decodeCounterA + 103) % 128;
            }
        }
    }

    /**
     * Bridges the asynchronous bind callback to the blocking wait in fetchAdInfo through a
     * one-slot queue; each instance owns its executor, which fetchAdInfo shuts down.
     */
    static final class BinderConnection
            implements ServiceConnection {
        /**
         * Capacity 1 holds the single binder that one bind delivers; a second put before a take
         * would wait for space.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        boolean connected = false;

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
                return;
            } catch (InterruptedException e) {
                // The binder is dropped; the waiting call runs into its timeout.
            }
        }

        /**
         * Nothing to clear: the binder leaves the queue at most once, when the awaiter takes it.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Runs on the connection's executor so that fetchAdInfo can bound the blocking take() with
         * a timeout; shutdownNow interrupts a take() that is still waiting.
         */
        final class BinderAwaiter
                implements Callable<IBinder> {
            private AdIdFetcher.BinderConnection connection = AdIdFetcher.BinderConnection.this;

            @Override
            public final IBinder call()
                    throws Exception {
                return connection.binderQueue.take();
            }
        }

        private BinderConnection() {
        }
    }
}
