/*
 * A no-op EulaPopup: it ignores the activity and reports acceptance at once by passing true to the
 * callback.
 */
package com.selnofen.core.ui;

import android.app.Activity;

import com.selnofen.core.async.ICallback;

public class EmptyEulaPopup implements EulaPopup {
    @Override
    public void setActivity(Activity activity) {}

    @Override
    public void show(ICallback<Boolean> callback){
        callback.onFinished(true);
    }
}
