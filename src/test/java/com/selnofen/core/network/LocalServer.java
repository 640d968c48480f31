/*
 * Requests are handled on a thread of the HttpServer, while tests call fail and await from their
 * own threads. The handler, fail and await all share the lists under the LocalServer's monitor.
 * Each handled request calls notifyAll, so await wakes early instead of waiting out its 100 ms
 * step. Queued failure statuses are used first-in first-out, one per request.
 */
package com.selnofen.core.network;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 for the tests: it keeps each request's path and body and answers
 * with the statuses queued by {@link #fail(int)}, then 200 and {"ok":true}.
 */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    public final List<String> received = new ArrayList<String>();
    private final LinkedList<Integer> failures = new LinkedList<Integer>();

    public LocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            in.transferTo(body);
            int status;
            // Inside the lambda, this is the LocalServer, so this lock is the same monitor that
            // fail and await synchronize on.
            synchronized (this) {
                received.add(exchange.getRequestURI().getPath() + " " + body.toString(StandardCharsets.UTF_8));
                // For example, after fail(500) and fail(503), the next requests get 500, then 503,
                // then 200.
                status = failures.isEmpty() ? 200 : failures.removeFirst();
                notifyAll();
            }
            byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The body length is known, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request is answered with this status. */
    public synchronized void fail(int status) {
        failures.add(status);
    }

    /** Waits up to 10 s until count requests came. */
    public synchronized List<String> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // wait releases the monitor so the handler can record requests. After 10 s the copy is
        // returned even if fewer than count requests came, so callers must check its size.
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<String>(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
