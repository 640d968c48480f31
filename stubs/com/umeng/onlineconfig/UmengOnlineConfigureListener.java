// Stand-in for Umeng's online-parameter SDK (its server can't be reached from here).
package com.umeng.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {

    void onDataReceived(JSONObject data);
}
