package com.selnofen.core.network;

import android.content.Context;

import com.android.volley.Request;
import com.selnofen.core.async.SuccessCallback;

/**
 * A network service: a request queue that runs between start and stop.
 */
public interface INetworkManager {

    void start(Context ctx);

    void start(Context ctx, SuccessCallback<Boolean> callback);

    void stop();

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> req, String tag);

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> req);

    boolean isStarted();

    void cancelPendingRequests(String tag);
}
