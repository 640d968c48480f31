package com.selnofen.core.network;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.selnofen.core.async.ICallback;

/**
 * A request that {@link INetworkManager} can queue.
 *
 * @param <T> The response type.
 * @param <P> The Volley request that carries it.
 */
public interface IRequest<T, P extends Request<T>> {

    void setRequestTag(String tag);

    void setRequestShouldCache(boolean shouldCache);

    void setRequestRetryPolicy(RetryPolicy retryPolicy);

    void setErrorCallback(ICallback<Exception> callback);

    P getRequest();
}
