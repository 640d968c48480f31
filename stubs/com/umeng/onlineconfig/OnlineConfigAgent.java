// Stand-in for Umeng's online-parameter SDK (its server can't be reached from here).
// It serves the parameters from the JSON object in the file that the system property
// "umeng.onlineconfig.file" names; with no such file it answers nothing, as the real SDK does
// when its server can't be reached.
package com.umeng.onlineconfig;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OnlineConfigAgent {

    public static final String FILE_PROPERTY = "umeng.onlineconfig.file";

    private static final OnlineConfigAgent instance = new OnlineConfigAgent();

    private UmengOnlineConfigureListener listener;

    public static OnlineConfigAgent getInstance() {
        return instance;
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
        this.listener = listener;
    }

    public void removeOnlineConfigListener() {
        listener = null;
    }

    /** Reads the file now and hands its parameters to the listener. */
    public void updateOnlineConfig(Context context) {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            Log.w("OnlineConfigAgent", "no online parameters at " + path);
            return;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            if (listener != null) {
                listener.onDataReceived(data);
            }
        } catch (Exception e) {
            Log.w("OnlineConfigAgent", "unreadable online parameters at " + path, e);
        }
    }
}
