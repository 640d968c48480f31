package com.selnofen.core.io;

import com.selnofen.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Drains an input stream on its own thread line by line, into a list or to a listener, so a
 * producer such as a child process does not block on a full pipe.
 */
public class StreamGobbler implements IStreamGobbler {
    private BufferedReader reader = null;
    private List<String> lines = null;
    private IOnLineListener listener = null;
    private Thread thread = null;

    static {
        new Logger();
    }

    /**
     * Instantiates a new stream gobbler.
     *
     * @param stream The stream to consume.
     * @param list The {@link List} to add read lines to.
     */
    public StreamGobbler(InputStream stream, List<String> list) throws NullPointerException {
        // Only one of list or listener is set by each constructor; run checks both for null.
        reader = new BufferedReader(new InputStreamReader(stream));
        lines = list;
    }

    /**
     * Instantiates a new stream gobbler.
     *
     * @param stream The stream to consume.
     * @param listener The listener to broadcast onLine events to.
     */
    public StreamGobbler(InputStream stream, IOnLineListener listener) throws NullPointerException {
        reader = new BufferedReader(new InputStreamReader(stream));
        this.listener = listener;
    }

    @Override
    public void start() {
        // start may be called once per gobbler; a second call starts another thread on the same
        // reader.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void join() throws InterruptedException {
        // join before start throws NullPointerException because thread is still null.
        thread.join();
    }

    @Override
    public void run() {
        String line = null;

        try {
            // Lines are added on the gobbler thread, so the list should be read only after join
            // returns, unless it is synchronized.
            while ((line = reader.readLine()) != null) {
                if (lines != null) {
                    lines.add(line);
                }
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException ioE) {
        }

        try {
            reader.close();
        } catch (IOException ioE) {
        }
    }
}
