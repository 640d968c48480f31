package com.selnofen.core.async;

/**
 * A callback that only hears of success.
 *
 * @param <T> The result type.
 */
public interface SuccessCallback<T> {

    void onFinished(T data);
}
