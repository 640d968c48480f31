/*
 * Turns a Volley response into a JSONObject for a NetworkCallback. parseNetworkResponse gives a
 * null result when there is no callback or the caching flag is set. Otherwise it decompresses the
 * body when a particular response header holds one of two values, decodes it with the charset from
 * the headers, and builds the JSONObject with Volley cache metadata. onDeliver then hands the
 * result to the callback. Header names and values are rebuilt at runtime from encodedTable, which
 * the static initializer fills before any instance exists.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonNetworkRequest extends BaseNetworkRequest<JSONObject> {
    /**
     * decodeLookupString reads runs of this table, and a few single entries serve as string
     * lengths or starting values.
     */
    private static byte[] encodedTable = null;
    private final NetworkCallback<JSONObject> callback;
    private boolean shouldCache;

    static {
        initByteTable();
        new Logger();
    }

    /**
     * This constructor sends a POST with the caching flag off. It stores the headers, which may
     * remove one entry from the given map.
     */
    JsonNetworkRequest(String url, byte[] body, Map<String, String> headers, NetworkCallback<JSONObject> networkCallback) {
        super(url, body, networkCallback);
        callback = networkCallback;
        shouldCache = false;
        storeHeaders(headers);
    }

    /**
     * The disableCaching argument lands in shouldCache, and when it is true parsing is skipped
     * entirely. No custom headers are stored here, so getHeaders falls back to Volley's defaults.
     */
    JsonNetworkRequest(int requestType, String url, String bodyText, NetworkCallback<JSONObject> networkCallback, boolean disableCaching) {
        super(requestType, url, bodyText, networkCallback);
        callback = networkCallback;
        shouldCache = disableCaching;
    }

    @Override
    protected final Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        // onDeliver does nothing without a callback, so parsing would be wasted. A null cache
        // entry means nothing gets cached.
        if (callback == null) {
            return Response.success(null, null);
        }
        if (shouldCache) {
            return Response.success(null, null);
        }
        // A not-modified reply brings the cached body, which is parsed as usual; with no cached
        // body there is nothing to parse, so it is reported as a parse error.
        if (networkResponse.notModified && networkResponse.data == null) {
            return Response.error(new ParseError(networkResponse));
        }
        try {
            // Replaced by the decompressed bytes when the header value matches; any other value
            // leaves the raw body to be parsed.
            byte[] originalData = networkResponse.data;
            // The value of this header selects how the body gets decompressed before parsing
            if (networkResponse.headers.containsKey(decodeLookupString((short) 106, encodedTable[121], encodedTable[84]))) {
                String headerValue = networkResponse.headers.get(decodeLookupString((short) 106, encodedTable[121], encodedTable[84]));
                // This byte sets the first value's length (key + 4). OR-ing it with 0x24 gives
                // that value's starting character offset.
                byte key = encodedTable[84];
                if (headerValue.equals(decodeLookupString((short) 210, key, (byte) (key | 0x24)))) {
                    originalData = CompressionLibrary.decompressGzipToByteArray(originalData);
                } else if (headerValue.equals(decodeLookupString((short) 301, encodedTable[11], 33))) {
                    originalData = CompressionLibrary.decompressToByteArray(originalData);
                }
            }
            // Volley falls back to ISO-8859-1 when Content-Type names no charset. An unknown
            // charset name throws UnsupportedEncodingException, which is handled below.
            String parseCharset = HttpHeaderParser.parseCharset(networkResponse.headers);
            String str = new String(originalData, parseCharset);
            // An empty body gives a successful null result with no cache entry, not a JSON error.
            if (str.equals("")) {
                return Response.success(null, null);
            }
            Cache.Entry parseCacheHeaders = HttpHeaderParser.parseCacheHeaders(networkResponse);
            return Response.success(new JSONObject(str), parseCacheHeaders);
        } catch (UnsupportedEncodingException e) {
            CaughtExceptionManager.handleException(e);
            return Response.error(new ParseError(networkResponse));
        } catch (JSONException e) {
            CaughtExceptionManager.handleException(e);
            return Response.error(new ParseError(networkResponse));
        }
    }

    @Override
    final void onDeliver(JSONObject jsonObject) {
        JSONObject response = jsonObject;
        if (callback != null) {
            // Anything the callback throws is caught and reported, so it never escapes into
            // Volley's response delivery.
            try {
                callback.onFinished(response);
            } catch (Throwable th) {
                CaughtExceptionManager.handleException(th);
            }
        }
    }

    // Builds a string from the running sum of table entries following the given offset
    private static String decodeLookupString(short offset, short sizeBase, int start) {
        // position starts at -1 so the first pass writes index 0. The first character is start +
        // 67, and each later one adds the next entry from offset + 5 onward to the running value.
        // For example, sizeBase 2 gives length 6 and reads entries offset+5 through offset+9.
        // Results are interned, so repeated lookups share one instance.
        int position = -1;
        int length = sizeBase + 4;
        byte[] table = encodedTable;
        int tableIndex = offset + 4;
        int value = start + 67;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            position++;
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0).intern();
            }
            tableIndex++;
            value += table[tableIndex];
        }
    }

    /**
     * Runs only from the static block, before any response is parsed.
     */
    private static void initByteTable() {
        encodedTable = new byte[]{82, -115, 97, 5, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 83, -11, 7, 6, -9, -8, -68, 73, -2, 7, 1, 3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 80, -15, 17, 1, -10, 5, -7, -71, 69, 13, 0, -3, 3, -68, -14, 35, 37, -7, 17, 1, -14, 15, -84, 5, 78, -71, -12, 83, 1, -2, -9, 5, -7, -45, -26, 5, 78, 44, -1, 6, -15, 9, 6, -71, 24, 41, -11, 12, -11, 5, 5, -7, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 80, -15, 17, 1, -10, 5, -7, -71, 69, 13, 0, -3, 3, -74, 77, -7, 5, 2, -5, 0, -1, 3, 2, -15, -1, -68, 69, 9, -11, 12, -11, 5, 5, -7, -45, -26, 5, 78, -74, 15, -13, -4, 19, -15, -69, 42, 41, -4, -1, -78, 82, -13, 12, 4, -16, 14, 1, -70, -14, 85, -3, -6, -50, -21, 78, 19, -17, 7, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 74, 9, -4, -1, -52, -21, 78, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 73, 11, -77, 76, -83, 19, -3, 4, -20, 82, -13, 14, -3, -1, -1, 5, -14, -69, 13, 17, -30, 82, -13, 15, 1, -3, -4, -78, 69, 13, 0, -3, 3, 1, 1, 6, -11, 19, -15, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 83, 1, -19, 17, 2, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 78, 1, -79, 67, -2, 11, 0, -10, -1, 2, 8};
    }
}
