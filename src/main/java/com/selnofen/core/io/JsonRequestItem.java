package com.selnofen.core.io;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A JSON body to post to a URL until its expiry time.
 */
public class JsonRequestItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The last timestamp given out, so that every item of this process gets a later one.
     */
    private static final AtomicLong lastTimestamp = new AtomicLong();

    private final String url;
    private final String jsonData;
    final long expiry;
    private int numberOfRetries;
    private final long itemTimestamp;

    /**
     * @param expiry The time in milliseconds after which the item is dropped unsent.
     */
    public JsonRequestItem(String url, String jsonData, long expiry) {
        this.url = url;
        this.jsonData = jsonData;
        this.expiry = expiry;
        long now = System.currentTimeMillis();
        this.itemTimestamp = lastTimestamp.updateAndGet(last -> Math.max(now, last + 1));
    }

    public String getUrl() {
        return url;
    }

    public String getJsonData() {
        return jsonData;
    }

    /**
     * @return The creation time in milliseconds, unique within the process: the item's key in a
     * {@link BaseRestrictedFolder}.
     */
    public long getItemTimestamp() {
        return itemTimestamp;
    }

    public void increaseNumberOfRetries() {
        numberOfRetries++;
    }
}
