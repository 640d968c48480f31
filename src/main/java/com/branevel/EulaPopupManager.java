package com.branevel;

import android.content.Context;

/**
 * The stored state of the EULA popup (com.selnofen.core.ui.EulaPopup).
 */
final class EulaPopupManager {

    static final String PREFERENCES = "eula_popup";
    static final String STATUS = "status";

    /**
     * @return the stored status, 0 while the popup was never answered
     */
    static int getEulaStatus(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(STATUS, 0);
    }
}
