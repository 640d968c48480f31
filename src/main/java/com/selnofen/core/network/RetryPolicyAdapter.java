package com.selnofen.core.network;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Hands every call on to the wrapped retry policy.
 *
 * @param <P> The wrapped policy's type.
 */
public class RetryPolicyAdapter<P extends RetryPolicy> implements RetryPolicy {

    private final P policy;

    public RetryPolicyAdapter(P policy) {
        this.policy = policy;
    }

    @Override
    public int getCurrentTimeout() {
        return policy.getCurrentTimeout();
    }

    @Override
    public int getCurrentRetryCount() {
        return policy.getCurrentRetryCount();
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        policy.retry(error);
    }
}
