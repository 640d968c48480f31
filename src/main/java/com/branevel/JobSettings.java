package com.branevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnofen.core.util.IContext;

/**
 * Reads the device's connection for the device report.
 */
final class JobSettings {

    private final IContext contextSource;

    JobSettings(IContext contextSource) {
        this.contextSource = contextSource;
    }

    /**
     * @return the active connection's type ("WIFI", "MOBILE", ...) or "NONE"; with consent, its
     * subtype too, as "MOBILE:LTE"
     */
    String buildSettingsString(boolean consented) {
        ConnectivityManager manager = (ConnectivityManager) contextSource.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return consented && subtype != null && subtype.length() > 0 ? info.getTypeName() + ":" + subtype : info.getTypeName();
    }
}
