/*
 * Base for Volley requests that carry a fixed byte body, optional custom headers and a result
 * callback. Both constructors install a Volley error listener that wraps each failure in
 * BaseNetworkError and passes it to the callback's onError. Subclasses parse responses, and
 * deliverResponse routes the parsed value to their onDeliver. storeHeaders must run before the
 * request is sent. It moves one entry out of the header map into the body content type, and
 * getHeaders then serves whatever remains of that map.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

abstract class BaseNetworkRequest<T> extends Request<T> {
    /**
     * Only entries 4 through 14 are read, by decodeKeyName, one per character after the first.
     */
    private static final byte[] ENCODED_KEY = {55, -72, -105, -66, 57, 12, 19, -2, 22, 19, -58, 52, 50, 4, 2};
    private final byte[] body;
    private String bodyContentType;
    private ICallback<Exception> errorCallback;
    private Map<String, String> headers;

    /**
     * The text is encoded with the platform default charset, and a null text leaves the body null.
     */
    BaseNetworkRequest(int requestType, String url, String bodyText, final NetworkCallback<T> finalCallback) {
        super(requestType, url, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                if (finalCallback != null) {
                    finalCallback.onError(new BaseNetworkError(error));
                }
            }
        });
        if (bodyText != null) {
            this.body = bodyText.getBytes();
        } else {
            this.body = null;
        }
    }

    BaseNetworkRequest(String url, byte[] payload, final NetworkCallback<T> finalCallback) {
        // Method 1 is Volley's POST, and the payload array reference is stored as the body.
        super(1, url, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                if (finalCallback != null) {
                    finalCallback.onError(new BaseNetworkError(error));
                }
            }
        });
        this.body = payload;
    }

    protected final void setErrorCallback(ICallback<Exception> callback) {
        this.errorCallback = callback;
    }

    /**
     * The caller's map is kept and changed in place: the entry under the decoded name is removed
     * from it, and its value becomes the content type. A null map leaves Volley's default headers
     * and content type in effect.
     */
    protected final void storeHeaders(Map<String, String> customHeaders) {
        this.headers = customHeaders;
        if (this.headers != null) {
            // One header is taken out of the map and served as the body content type instead
            if (this.headers.containsKey(decodeKeyName().intern())) {
                this.bodyContentType = this.headers.get(decodeKeyName().intern());
                this.headers.remove(decodeKeyName().intern());
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> result;
        // A stored map is returned even when empty. Otherwise Volley's default headers are used,
        // and an AuthFailureError becomes an empty map.
        if (this.headers != null) {
            result = this.headers;
        } else {
            try {
                result = super.getHeaders();
            } catch (AuthFailureError e) {
                result = Collections.emptyMap();
            }
        }
        return result;
    }

    @Override
    public String getBodyContentType() {
        return this.bodyContentType != null ? this.bodyContentType : super.getBodyContentType();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // The optional callback sees the raw VolleyError. The error is then passed on to Volley's
        // default handling, which returns it unchanged.
        if (this.errorCallback != null) {
            this.errorCallback.onFinished(volleyError);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected final void deliverResponse(T response) {
        onDeliver(response);
    }

    /**
     * Receives the value a subclass produced in parseNetworkResponse, which may be null.
     */
    abstract void onDeliver(T response);

    @Override
    public byte[] getBody() {
        return this.body;
    }

    // Builds a string from the running sum of the key table entries
    private static String decodeKeyName() {
        // The first character is 67. Each of the 11 later ones adds the next table entry minus 13
        // to the running value. The String(byte[], int) constructor with high byte 0 turns each
        // low byte into one char.
        byte[] table = ENCODED_KEY;
        byte[] result = new byte[12];
        int value = 67;
        int tableIndex = 4;
        int position = 0;
        while (true) {
            result[position] = (byte) value;
            if (position == 11) {
                break;
            }
            position++;
            value = value + table[tableIndex] - 13;
            tableIndex++;
        }
        return new String(result, 0);
    }
}
