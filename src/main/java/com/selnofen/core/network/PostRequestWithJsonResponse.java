package com.selnofen.core.network;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.selnofen.core.async.ICallback;

import org.json.JSONObject;

/**
 * Posts a JSON string; the answer is read as a JSON object.
 */
public class PostRequestWithJsonResponse implements IRequest<JSONObject, JsonNetworkRequest> {

    private final JsonNetworkRequest request;

    /**
     * @param disableCaching true skips reading the answer: the callback then gets null.
     */
    public PostRequestWithJsonResponse(String url, String json, NetworkCallback<JSONObject> callback, boolean disableCaching) {
        request = new JsonNetworkRequest(Request.Method.POST, url, json, callback, disableCaching);
    }

    @Override
    public void setRequestTag(String tag) {
        request.setTag(tag);
    }

    @Override
    public void setRequestShouldCache(boolean shouldCache) {
        request.setShouldCache(shouldCache);
    }

    @Override
    public void setRequestRetryPolicy(RetryPolicy retryPolicy) {
        request.setRetryPolicy(retryPolicy);
    }

    @Override
    public void setErrorCallback(ICallback<Exception> callback) {
        request.setErrorCallback(callback);
    }

    @Override
    public JsonNetworkRequest getRequest() {
        return request;
    }
}
