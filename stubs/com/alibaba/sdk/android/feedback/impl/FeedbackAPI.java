// Stand-in for Alibaba's feedback SDK (its service can't be reached from here): opening the
// feedback page starts an activity intent with OPEN_FEEDBACK as its action, which a run can see
// (on a device with nothing to answer it, that is logged).
package com.alibaba.sdk.android.feedback.impl;

import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FeedbackAPI {

    public static final String OPEN_FEEDBACK = "com.alibaba.sdk.android.feedback.OPEN_FEEDBACK";

    public static void openFeedbackActivity() {
        Context context = ActivityThread.currentApplication();
        Intent intent = new Intent(OPEN_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException noFeedbackPage) {
            Log.w("FeedbackAPI", "no activity for " + OPEN_FEEDBACK);
        }
    }
}
