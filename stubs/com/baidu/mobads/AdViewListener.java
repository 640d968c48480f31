// Stand-in for Baidu's ad SDK (an ad service that can't be had here): banner events.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {

    void onAdSwitch();

    void onAdShow(JSONObject info);

    void onAdReady(AdView adView);

    void onAdFailed(String reason);

    void onAdClick(JSONObject info);

    void onAdClose(JSONObject info);
}
