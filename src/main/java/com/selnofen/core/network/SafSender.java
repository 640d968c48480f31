/*
 * Drains a disk-backed queue of JSON POST requests through an INetworkManager, one item at a time.
 * start() brings up the network manager and a connectivity receiver, then processNext() peeks the
 * oldest readable item and sends it. Its response callback removes the item and calls
 * processNext() again, so this sender has at most one request in flight. A send error or a
 * NotConnected event ends the loop through stop(), which reports false to the callback, while an
 * empty queue reports true.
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
import java.util.concurrent.atomic.AtomicBoolean;

public class SafSender {

    // Encoded string data, read by decodeString
    private static final byte[] STRING_TABLE = new byte[]{86, 65, 88, 91, 2, -18, 18, 3, -75, 2, 2, -18, 18, 3, -75, 2, -8, 14, -12, 66, 12, 7, -12, -3, 4,
            22, -88, 84, 2, -18, 18, 3, -14, 0, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15,
            -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 79, 2, 6, -83, 84, 2, -18, 18, 3, -14, 0, -52, 69, 2, -4,
            2, 1, -10, 0, 2, -4, 2, -71, 2, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60,
            2, -8, 14, -12, 70, 10, 7, -14, 14, 6, -10, 16, -12, -3, 19, -13, -18, 20, 16, -1, -8, -3, 15, -47, 45,
            7, -6, 7, -75, 2, -8, 14, -12, 68, 13, 4, 1, 4, -4, 5, -14, 0, -67, 71, 4, 4, -6, -68, 14, -12, 83, -12,
            9, 3, 8, -16, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12, 81,
            0, 5, 1, -9, -6, 11, 14, -88, 68, 13, 4, 1, 4, -4, 5, -14, 0, -67, 71, 4, 4, -6, -68, 14, -12, 83, -12,
            9, 3, 8, -16, -68, 66, 14, -9, -67, 85, -1, 8, -88, 66, 14, 2, 6, -11, -2, 14, -81, 80, 0, -8, -13, 10,
            -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12, 88, -13, 4, 1, -75, 84,
            -13, 10, -9, -67, 80, 0, -8, 12, -14, 9, -25, 19, 10, -9, 6, 6, -6, -35, 31, 12, 1, -9, 0, 3, 9, -66, 2,
            -8, 14, -12, 83, -12, 16, 2, -2, -3, -77, 85, -11, -2, -68, 68, -1, 12, 1, -9, 0, 3, 9, 15, 6, -18, 19,
            10, -9, 2, 14, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12,
            69, 12, 0, -70, 78, -83, 73, -6, 22, -16, -68, 81, -10, 14, 2, -9, 11, 2, -14, 0, -67, 71, 4, 4, -6,
            -68, 85, -4, -78, 84, -13, 10, -9, 15, 6, -18, 19, 10, -9, 2, 14, -73, 2, 15, 6, -18, 19, 10, -9, 2, 14,
            -81, 83, -12, 13, 5, -15, 15, 2, -83, 85, -18, 7, -13, 10, -9, -34, 35, 18, 2, -19, 12, -25, 20, 13, 5,
            -15, 15, 2, -75, 2, 6, -10, 16, -12, -3, 19, -13, -18, 20, 16, -1, -8, -3, 15, -47, 45, 7, -6, 7, -75,
            2, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2,
            -8, 14, -12, 84, -13, 10, -9, 6, 6, -6, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17,
            -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 79, 2, -78, 79, -8, 16, 4, -7, 4, -6};

    private final Context context;
    private final BaseRestrictedFolder requestQueue;
    private final INetworkManager networkManager;
    private final NetworkEventsReceiver networkEventsReceiver;
    /**
     * started guards against registering twice in start() and tearing down twice in stop();
     * running is cleared only by stopOnFinish and never set back to true here, so after a
     * disconnect a later start() registers again and processNext() stops it at once.
     */
    private AtomicBoolean started;
    private AtomicBoolean running;



    /**
     * May be null; every use checks for that first.
     */
    private SuccessCallback<Boolean> callback;

    private final static Logger logger = new Logger();

    public SafSender(String saf, Context context, INetworkManager networkManager, SuccessCallback<Boolean> callback)  throws IOException {
        running = new AtomicBoolean(true);
        started = new AtomicBoolean(false);
        this.context = context;
        this.callback = callback;
        // Each saf value gets its own folder under the app files directory, named by its MD5 hash,
        // with a limit argument of 10L * 1024 * 1024 = 10485760.
        requestQueue = new BaseRestrictedFolder<JsonRequestItem>(new File(context.getFilesDir(), Utility.md5(saf)), 10L * 1024 * 1024);
        this.networkManager = networkManager;
        networkEventsReceiver = new NetworkEventsReceiver(context);
    }

    public void start()
    {
        if(!started.get())
        {
            networkManager.start(context);
            networkEventsReceiver.registerReceiver(context);
            // On loss of connectivity stopOnFinish runs, which halts this sender for good.
            networkEventsReceiver.registerCallback(GenericEventType.NotConnected, decodeString(163, STRING_TABLE[33], (byte) (STRING_TABLE[33] | 0x40)), stopOnFinish);
            started.set(true);
            processNext();
        }
        else
        {
            processNext();
        }
    }

    public void stop()
    {
        if(started.get())
        {
            started.set(false);
            networkManager.stop();
            networkEventsReceiver.unregisterCallback(GenericEventType.NotConnected, decodeString(163, STRING_TABLE[33], (byte) (STRING_TABLE[33] | 0x40)));
            networkEventsReceiver.unregisterReceiver(context);
            // false tells the caller the queue was not fully drained.
            if(callback != null) {callback.onFinished(false);}
        }
    }

    private void processNext()
    {
        if(!started.get()) {return;}
        // stop() is a no-op here if stopOnFinish has already run it, since started is then false.
        if(!running.get()) {stop();return;}
        sendQueuedItems();
    }


    private void  sendQueuedItems() {
        JsonRequestItem item = null;
        boolean retry = true;
        // An entry that cannot be deserialized is dropped with remove() and the peek repeats, so
        // one corrupt file does not block the rest of the queue.
        while (item == null && retry) {
            try {
                item = (JsonRequestItem) requestQueue.peek();
                retry = false;
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                requestQueue.remove();
                retry = true;
            }
        }

        if (item != null) {
            // The item's timestamp doubles as its key in the queue for the later remove, contains
            // and replace calls.
            sendRequest(item, String.valueOf(item.getItemTimestamp()));
        }
        else if (callback != null)
        {
            // Reached only when peek returns null after a successful read, meaning nothing is left
            // to send.
            callback.onFinished(true);
        }

    }

    private void sendRequest(JsonRequestItem requestItem, String id)
    {
        PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(requestItem.getUrl(),  requestItem.getJsonData(), createResponseCallback(requestItem, id), true);
        networkManager.addToRequestQueue(request, decodeString((short) (STRING_TABLE[3] + 1), STRING_TABLE[33], (byte) -STRING_TABLE[71]));
    }

    private SuccessCallback stopOnFinish = new SuccessCallback() {
        @Override
        public void onFinished(Object o) {
            // Clearing running first makes a pending onError return without rescheduling, and
            // processNext stop instead of sending.
            running.set(false);
            stop();
        }
    };

    private NetworkCallback createResponseCallback(final JsonRequestItem requestItem, final String id)
    {
        return new NetworkCallback() {
            @Override
            public void onFinished(Object result) {
                //response handled
                requestQueue.remove(id);
                // The item must be removed before processNext, otherwise peek would return it
                // again and it would be resent.
                processNext();
            }
            @Override
            public void onError(Object error) {
                BaseNetworkError networkError = (BaseNetworkError) error;
                try {
                    // Returning here still runs the finally block, so stop() is called either way.
                    if (!running.get()) {
                        return;
                    }


                    // The item stays at the head of the queue with its retry count raised, so the
                    // next start() sends it again; if its new state cannot be serialized it is
                    // dropped instead.
                    if (requestQueue.contains(id)) {
                        requestItem.increaseNumberOfRetries();
                        try {
                            requestQueue.replace(requestItem, id);
                        } catch (FileNotFoundException e) {
                            CaughtExceptionManager.handleException(e);
                        } catch (SerializeException e) {
                            CaughtExceptionManager.handleException(e);
                            requestQueue.remove(id);
                        }
                    }
                } catch (Throwable e) {
                    // failures while rescheduling are ignored; the sender is stopped below
                } finally {
                    // Any error stops the loop and reports false; sending resumes only when
                    // start() is called again.
                    stop();
                }
            }
        };
    }

    // Builds a string from running byte deltas stored in STRING_TABLE
    private static String decodeString(int offset, short seed, int lengthKey) {
        // The result is length bytes long; the first byte is seed * 2 + 83 and each next byte is
        // the previous one plus the next table entry minus 1, read from index 466 - offset upward;
        // with a previous byte of 100 and an entry of 3 the next byte is 102.
        int length = 73 - lengthKey;
        int index = 466 - offset;
        byte[] table = STRING_TABLE;
        int position = -1;
        int value = seed * 2 + 83;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            position++;
            result[position] = (byte) value;
            if (position == last) {
                // The hibyte argument 0 maps each byte b to the char (b & 0xff), and intern()
                // returns the pooled copy of equal strings.
                return new String(result, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = value + delta - 1;
        }
    }
}
