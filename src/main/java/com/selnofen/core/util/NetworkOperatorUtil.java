/*
 * Reads the network operator, the SIM operator and the roaming state from the telephony service
 * into one details object. Each operator is formatted by describe from its name and code.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkOperatorUtil {

    /**
     * The operators of the network and of the SIM, each as "name (MCC+MNC)", null where unknown.
     */
    public static class NetworkOperatorDetails {
        public String phoneOperatorDetails;
        public String simOperatorDetails;
        public boolean isRoaming;
    }

    /**
     * @return The details, or null without a telephony service.
     */
    public static NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
        TelephonyManager telephony = (TelephonyManager) context.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        NetworkOperatorDetails details = new NetworkOperatorDetails();
        details.phoneOperatorDetails = describe(telephony.getNetworkOperatorName(), telephony.getNetworkOperator());
        details.simOperatorDetails = describe(telephony.getSimOperatorName(), telephony.getSimOperator());
        details.isRoaming = telephony.isNetworkRoaming();
        return details;
    }

    private static String describe(String name, String code) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(code)) {
            return null;
        }
        // Null is returned only when both values are empty. Otherwise both values are concatenated
        // as they are: a null name with code 310260 gives "null (310260)", and an empty name gives
        // " (310260)".
        return name + " (" + code + ")";
    }
}
