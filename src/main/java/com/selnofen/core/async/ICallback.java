package com.selnofen.core.async;

/**
 * A callback for work that ends with a result or with an error.
 *
 * @param <T> The result type handed to {@link #onFinished(Object)}.
 */
public abstract class ICallback<T> {

    public ICallback() {
    }

    /**
     * Called with the result when the work finished.
     */
    public abstract void onFinished(T data);

    /**
     * Called with the cause when the work failed.
     */
    public abstract void onError(Throwable throwable);
}
