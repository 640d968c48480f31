package com.selnofen.core.network;

import java.util.Map;

/**
 * A failed request: its status, body and headers where a response came.
 *
 * @param <E> The underlying error type.
 */
public interface INetworkError<E> {

    long getNetworkTimeMs();

    int getStatusCode();

    byte[] getResponseBody();

    Map<String, String> getResponseHeaders();

    Exception getException();
}
