package com.selnofen.core.ui;

import android.app.Activity;

import com.selnofen.core.async.ICallback;

/**
 * Asks the user to accept the EULA; the callback hears whether it was accepted.
 */
public interface EulaPopup {

    void setActivity(Activity activity);

    void show(ICallback<Boolean> callback);
}
