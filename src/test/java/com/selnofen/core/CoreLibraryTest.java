/*
 * Robolectric tests for the core library's utilities: AsyncTaskQueue, gzip and plain compression,
 * JsonHelper, StreamGobbler, Logger, the exception handlers, BaseRestrictedFolder and
 * NetworkEventsReceiver. Work that runs on other threads reports into a BlockingQueue or a
 * synchronized list. The test thread then reads those with timeouts or after join. Logger's level
 * and the JVM's default uncaught-exception handler are process-wide, so the tests put both back
 * after changing them.
 */
package com.selnofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.ICaughtExceptionHandler;
import com.selnofen.core.Exceptions.SelectiveExceptionHandler;
import com.selnofen.core.async.AsyncTaskQueue;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.async.Task;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.IOnLineListener;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.io.StreamGobbler;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.CompressionLibrary;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.JsonHelper;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreLibraryTest {

    /** A task that answers its value, or fails when it has none, and reports where it ran. */
    static final class Job extends Task<String> {
        /**
         * A null value makes execute throw, and the test expects the queue to route that to
         * onError instead of onFinished.
         */
        final String value;
        /**
         * Shared with the test thread, which polls it. The callbacks add to it from whatever
         * thread the queue calls them on.
         */
        final BlockingQueue<String> events;

        Job(int token, String value, BlockingQueue<String> events) {
            super(token);
            this.value = value;
            this.events = events;
        }

        @Override
        public String execute() {
            if (value == null) {
                throw new IllegalStateException("no value");
            }
            // Appends the running thread's name. A result such as "a@jobs" therefore shows the
            // task ran on the queue's thread, named "jobs".
            return value + "@" + Thread.currentThread().getName();
        }

        @Override
        public void onFinished(String data) {
            events.add("done " + data);
        }

        @Override
        public void onError(Throwable throwable) {
            events.add("error " + throwable.getMessage());
        }
    }

    @Test
    public void queueRunsTasksInOrderOnItsThread() throws Exception {
        // Bounded at 10, more than the three events expected. ArrayBlockingQueue.add throws
        // IllegalStateException once the queue is full.
        BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
        AsyncTaskQueue<Job> queue = new AsyncTaskQueue<Job>("jobs");
        // A queue that hasn't been started must refuse a task with IllegalStateException.
        try {
            queue.postTask(new Job(1, "a", events));
            fail("an idle queue took a task");
        } catch (IllegalStateException expected) {
        }
        queue.start(null);
        Job first = new Job(1, "a", events);
        Job failing = new Job(2, null, events);
        Job last = new Job(3, "c", events);
        queue.postTask(first);
        queue.postTask(failing);
        queue.postTask(last);
        // The three events must arrive in posting order, and the failing job between the two good
        // ones must not stop the last one. Each poll waits up to 5 seconds.
        assertEquals("done a@jobs", events.poll(5, TimeUnit.SECONDS));
        assertEquals("error no value", events.poll(5, TimeUnit.SECONDS));
        assertEquals("done c@jobs", events.poll(5, TimeUnit.SECONDS));
        // Each task keeps its own final Status after it runs.
        assertEquals(Status.FinishedSuccessfully, first.getTaskStatus());
        assertEquals(Status.FinishedWithError, failing.getTaskStatus());
        try {
            // A task that has already finished, here with an error, may not be posted again.
            queue.postTask(failing);
            fail("a failed task was posted again");
        } catch (IllegalStateException expected) {
        }

        queue.quit();
        // After quit, posting throws nothing, yet the task never runs: no event comes within 300
        // ms.
        queue.postTask(first);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void compressionJsonAndStreamGobbler() throws Exception {
        // Mixes multi-byte characters with repeated words, so both compress/decompress pairs must
        // return non-ASCII text unchanged.
        String text = "你好, compressed text text text";
        assertEquals(text, CompressionLibrary.decompressGzip(CompressionLibrary.compressGzip(text)));
        assertEquals(text, CompressionLibrary.decompress(CompressionLibrary.compress(text)));

        // Holds a string, a number, a list and a nested map, so toJSON must turn lists into
        // JSONArray and maps into JSONObject.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", "game");
        map.put("level", 3);
        map.put("tags", Arrays.asList("a", "b"));
        map.put("inner", Collections.singletonMap("on", true));
        JSONObject json = JsonHelper.toJSON(map);
        assertEquals("game", json.getString("name"));
        assertEquals(3, json.getInt("level"));
        assertEquals("b", json.getJSONArray("tags").getString(1));
        assertTrue(json.getJSONObject("inner").getBoolean("on"));

        // Synchronized because the gobbler's own thread adds the lines. join waits for that thread
        // to end, so every line is in before the assert.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        StreamGobbler gobbler = new StreamGobbler(new ByteArrayInputStream("one\ntwo\n".getBytes(StandardCharsets.UTF_8)), new IOnLineListener() {
            @Override
            public void onLine(String line) {
                lines.add(line);
            }
        });
        gobbler.start();
        gobbler.join();
        // Each newline-ended line reaches onLine once, without its line break.
        assertEquals(Arrays.asList("one", "two"), lines);
    }

    @Test
    public void loggerAndExceptionHandlers() throws Exception {
        // Each message is formatted from its arguments, and the logged text under the Logger's tag
        // ends with the formatted result.
        Logger logger = new Logger("core");
        logger.error("failed %d", 7);
        logger.user("hello %s", "user");
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("core")) {
            logged.add(item.msg);
        }
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).endsWith("failed 7"));
        assertTrue(logged.get(1).endsWith("hello user"));
        Logger.setLevel(Logger.ERROR);
        // A level outside the known ones is ignored, so the level set just before, ERROR, stays.
        Logger.setLevel(99);
        assertEquals(Logger.ERROR, logger.currentLevel());
        // The level is static, so it goes back to VERBOSE to keep later tests logging.
        Logger.setLevel(Logger.VERBOSE);

        final BlockingQueue<Throwable> handled = new ArrayBlockingQueue<Throwable>(5);
        CaughtExceptionManager.setCaughtExceptionHandler(new ICaughtExceptionHandler() {
            @Override
            public void handleException(Throwable throwable) {
                handled.add(throwable);
            }
        });
        Exception problem = new Exception("handled");
        // Calls handleException up to 50 times, 20 ms apart, until the handler has received
        // something. This allows for delivery after handleException has returned.
        for (int i = 0; i < 50 && handled.isEmpty(); i++) {
            CaughtExceptionManager.handleException(problem);
            Thread.sleep(20);
        }
        // The handler must get the very same Throwable instance that was passed in.
        assertSame(problem, handled.poll(5, TimeUnit.SECONDS));

        final List<Throwable> traced = new ArrayList<Throwable>();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // The JVM-wide default handler is swapped for this test and put back in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        // Built with a handler and a set of class-name prefixes. It sorts each exception by the
        // classes named in its stack trace.
        SelectiveExceptionHandler selective = new SelectiveExceptionHandler((thread, throwable) -> traced.add(throwable),
                new HashSet<String>(Collections.singletonList("com.selnofen.")));
        try {
            Exception ours = new Exception("ours");
            // The stack traces are set by hand, so one exception's only frame is under the prefix
            // and the other's is not.
            ours.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.selnofen.core.X", "run", "X.java", 1)});
            Exception theirs = new Exception("theirs");
            theirs.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.other.Y", "run", "Y.java", 1)});
            selective.uncaughtException(Thread.currentThread(), ours);
            selective.uncaughtException(Thread.currentThread(), theirs);
            // The exception with a frame under the prefix goes to the given handler; the other
            // goes on to the default handler set above.
            assertEquals(Collections.singletonList(ours), traced);
            assertEquals(Collections.singletonList(theirs), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void restrictedFolderAndNetworkEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "queue");
        BaseRestrictedFolder<JsonRequestItem> folder = new BaseRestrictedFolder<JsonRequestItem>(dir, 2000);
        // An expiry one week ahead: 7 * 24 * 3600 * 1000 = 604,800,000 ms. The 7L keeps the
        // arithmetic in long.
        long week = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        JsonRequestItem first = new JsonRequestItem("http://127.0.0.1/a", "{\"n\":1}", week);
        JsonRequestItem second = new JsonRequestItem("http://127.0.0.1/b", "{\"n\":2}", week);
        // The key handed back is the item's timestamp as a string.
        String firstKey = folder.put(first);
        assertEquals(String.valueOf(first.getItemTimestamp()), firstKey);
        assertNotNull(folder.put(second));
        // peek gives the oldest item first, and remove() with no argument drops that head.
        assertEquals("{\"n\":1}", folder.peek().getJsonData());
        folder.remove();
        assertFalse(folder.contains(firstKey));
        assertEquals("http://127.0.0.1/b", folder.peek().getUrl());
        JsonRequestItem big = new JsonRequestItem("http://127.0.0.1/c", new String(new char[2000]).replace('\0', 'x'), week);
        // A payload of 2000 characters doesn't fit the folder's limit of 2000, so put refuses it
        // and returns null.
        assertNull(folder.put(big));
        folder.remove(String.valueOf(second.getItemTimestamp()));
        // Once the second item is removed, only an item that expired 1 ms ago is left, and peek
        // returns null for it.
        folder.put(new JsonRequestItem("http://127.0.0.1/old", "{}", System.currentTimeMillis() - 1));
        assertNull(folder.peek());

        final List<Object> heard = new ArrayList<Object>();
        NetworkEventsReceiver receiver = new NetworkEventsReceiver(app);
        // Registered on the application, so its broadcasts reach the receiver. Each callback is
        // kept under an event type and a name, and unregisterCallback uses that pair.
        receiver.registerReceiver(app);
        receiver.registerCallback(GenericEventType.ConnectedByWiFi, "wifi", new SuccessCallback<Object>() {
            @Override
            public void onFinished(Object event) {
                heard.add(event);
            }
        });
        receiver.registerCallback(GenericEventType.NotConnected, "none", new SuccessCallback<Object>() {
            @Override
            public void onFinished(Object event) {
                heard.add(event);
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager now reports a connected Wi-Fi network. The broadcast is
        // delivered when the main looper is idled.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // With the Wi-Fi callback gone, the second Wi-Fi broadcast must add nothing.
        receiver.unregisterCallback(GenericEventType.ConnectedByWiFi, "wifi");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // No active network yields the NotConnected event.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The callbacks receive the GenericEventType value itself as the event.
        assertEquals(Arrays.<Object>asList(GenericEventType.ConnectedByWiFi, GenericEventType.NotConnected), heard);
        receiver.unregisterReceiver(app);
    }
}
