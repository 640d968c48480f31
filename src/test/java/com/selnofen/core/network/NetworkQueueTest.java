/*
 * Robolectric tests that run NetworkManager, the JSON request types, SafStorage with SafSender,
 * and Legacy_SendAndForgetManager against a LocalServer on 127.0.0.1. Each test gets a fresh
 * server and manager from startServer, and stopServer shuts both down afterwards. Results come
 * back on network threads, so callbacks add to blocking queues that the test polls with timeouts.
 * The server's recorded "path body" strings show what was actually sent and in what order.
 */
package com.selnofen.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.util.Utility;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private INetworkManager manager;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
        // The name is made unique with nanoTime, so each test gets its own manager instance.
        manager = NetworkManager.createInstance("test-" + System.nanoTime(), null);
    }

    @After
    public void stopServer() {
        manager.stop();
        server.close();
    }

    /** A callback that hands on what it heard. */
    static final class Heard implements NetworkCallback<JSONObject> {
        final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);

        @Override
        public void onFinished(JSONObject result) {
            // ArrayBlockingQueue rejects null, so a null result is recorded as the string "null".
            results.add(result == null ? "null" : result);
        }

        @Override
        public void onError(Object error) {
            results.add(error);
        }
    }

    @Test
    public void postsJsonAndHandsBackTheAnswerOrTheError() throws Exception {
        // the first start can't make its queue; the next one still starts
        manager.start(new ContextWrapper(app) {
            // The flag lets only the first getCacheDir call throw, and after that failed start
            // isStarted must be false.
            boolean failed;

            @Override
            public File getCacheDir() {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("no cache dir yet");
                }
                return super.getCacheDir();
            }
        });
        assertFalse(manager.isStarted());
        final BlockingQueue<Boolean> started = new ArrayBlockingQueue<Boolean>(1);
        // The callback receives TRUE once the queue is running.
        manager.start(app, new SuccessCallback<Boolean>() {
            @Override
            public void onFinished(Boolean data) {
                started.add(data);
            }
        });
        assertEquals(Boolean.TRUE, started.poll(5, TimeUnit.SECONDS));
        assertTrue(manager.isStarted());

        Heard heard = new Heard();
        manager.addToRequestQueue(new PostRequestWithJsonResponse(server.url("/score"), "{\"score\":10}", heard, false), "t");
        // Waits up to 10 s. A JSONObject here means the 200 answer was parsed, and the server
        // recorded the path and body as sent.
        JSONObject answer = (JSONObject) heard.results.poll(10, TimeUnit.SECONDS);
        assertTrue(answer.getBoolean("ok"));
        assertEquals("/score {\"score\":10}", server.received.get(0));

        server.fail(500);
        manager.addToRequestQueue(new PostRequestWithJsonResponse(server.url("/score"), "{}", heard, false), "t");
        // With a 500 queued, the callback gets a BaseNetworkError carrying that status instead of
        // a result.
        BaseNetworkError error = (BaseNetworkError) heard.results.poll(10, TimeUnit.SECONDS);
        assertEquals(500, error.getStatusCode());

        // After stop and cancelling tag "t", a new request gets no callback within 500 ms and
        // never reaches the server, which still holds only 2 requests.
        manager.stop();
        manager.cancelPendingRequests("t");
        manager.addToRequestQueue(new PostRequestWithJsonResponse(server.url("/late"), "{}", heard, false), "t");
        assertEquals(null, heard.results.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(2, server.received.size());

        // a revalidation answered not-modified hands back the cached body
        JsonNetworkRequest request = new JsonNetworkRequest(server.url("/score"), null, null, heard);
        // Volley's NetworkResponse is built with status 304, the cached bytes, no headers and
        // notModified set to true.
        Response<JSONObject> cached = request.parseNetworkResponse(new NetworkResponse(304,
                "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), true));
        assertTrue(cached.result.getBoolean("ok"));
    }

    @Test
    public void storedItemsAreSentInOrderAndKeptOnFailure() throws Exception {
        // Two items are stored under the name "saf-test", which each SafSender below reads.
        SafStorage storage = new SafStorage(app, "saf-test");
        assertTrue(storage.store("{\"n\":1}", server.url("/a")));
        assertTrue(storage.store("{\"n\":2}", server.url("/b")));
        final BlockingQueue<Boolean> done = new ArrayBlockingQueue<Boolean>(5);
        SuccessCallback<Boolean> callback = new SuccessCallback<Boolean>() {
            @Override
            public void onFinished(Boolean empty) {
                done.add(empty);
            }
        };

        // The first send gets 503. The sender stops there and reports FALSE because items remain,
        // and /b is never tried.
        server.fail(503);
        new SafSender("saf-test", app, manager, callback).start();
        assertEquals(Boolean.FALSE, done.poll(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("/a {\"n\":1}"), server.received);

        // A new sender starts again from /a, which was kept, then sends /b and reports TRUE once
        // nothing remains.
        new SafSender("saf-test", app, manager, callback).start();
        assertEquals(Boolean.TRUE, done.poll(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("/a {\"n\":1}", "/a {\"n\":1}", "/b {\"n\":2}"), server.received);
    }

    @Test
    public void sendAndForgetPostsOnceConnectedRetriesAndDropsExpired() throws Exception {
        // The test opens a BaseRestrictedFolder at the MD5 of the sender's name under the files
        // dir. It places there an item that has already expired, and that item must never be
        // posted.
        Legacy_SendAndForgetManager sender = Legacy_SendAndForgetManager.createInstance("legacy-test", app, manager);
        BaseRestrictedFolder<JsonRequestItem> folder = new BaseRestrictedFolder<JsonRequestItem>(
                new File(app.getFilesDir(), Utility.md5("legacy-test")), 1024 * 1024);
        folder.put(new JsonRequestItem(server.url("/expired"), "{}", System.currentTimeMillis() - 1));
        sender.start();
        server.fail(500);
        // Before the connectivity broadcast, nothing reaches the server within 500 ms.
        sender.postJsonStringToUrl(server.url("/event"), "{\"e\":1}");
        Thread.sleep(500);
        assertTrue(server.received.isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // After the Wi-Fi broadcast, the queued event is posted, answered 500 and posted again.
        // await waits up to 10 s for both, and /expired is not among them.
        assertEquals(Arrays.asList("/event {\"e\":1}", "/event {\"e\":1}"), server.await(2));
        sender.stop();
        Thread.sleep(300);
        // After stop, no further post arrives within 300 ms.
        assertEquals(2, server.received.size());
    }
}
