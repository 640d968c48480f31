package com.selnofen.core.network;

/**
 * Hears how a request ended.
 *
 * @param <T> The response type.
 */
public interface NetworkCallback<T> {

    void onFinished(T result);

    /**
     * @param error The failure, a {@link BaseNetworkError}.
     */
    void onError(Object error);
}
