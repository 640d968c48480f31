// Stand-in for the Unity engine's UnityPlayer (the game engine is not part of this project).
// It keeps the activity the bridge works on and logs every message the bridge sends to the
// game's scripts, keeping the last ones so that a run can read what reached "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** The messages sent so far, oldest first, each as "object.method(message)". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        synchronized (messages) {
            if (messages.size() == 200) {
                messages.remove(0);
            }
            messages.add(line);
        }
    }
}
