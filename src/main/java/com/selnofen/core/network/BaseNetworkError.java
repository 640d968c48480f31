/*
 * Adapts a Volley error to the INetworkError interface, giving the failed response's status code,
 * body and headers when the error carries a response, and -1 or null when it does not.
 */
package com.selnofen.core.network;

import com.selnofen.core.log.Logger;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import java.util.Map;

public class BaseNetworkError implements INetworkError<VolleyError> {
    private final VolleyError error;

    static {
        new Logger();
    }

    /**
     * Wraps a new ParseError, which has no network response, so getStatusCode reports -1 and the
     * body and headers come back null.
     */
    public static INetworkError createParseError() {
        return new BaseNetworkError(new ParseError());
    }

    public BaseNetworkError(VolleyError error) {
        this.error = error;
    }

    @Override
    public long getNetworkTimeMs() {
        return this.error.getNetworkTimeMs();
    }

    @Override
    public int getStatusCode() {
        return (this.error == null || this.error.networkResponse == null) ? -1 : this.error.networkResponse.statusCode;
    }

    @Override
    public byte[] getResponseBody() {
        return (this.error != null && this.error.networkResponse != null) ? this.error.networkResponse.data : null;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return (this.error != null && this.error.networkResponse != null) ? this.error.networkResponse.headers : null;
    }

    public Exception getException() {
        return this.error;
    }
}
