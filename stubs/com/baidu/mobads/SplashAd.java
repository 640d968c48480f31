// Stand-in for Baidu's ad SDK (an ad service that can't be had here): a splash that fills as a
// network with an ad would. It puts a plain full-size view in the container, reports it shown,
// and dismisses it after DISPLAY_MILLIS.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {

    public static final long DISPLAY_MILLIS = 5000;

    public SplashAd(final Context context, final ViewGroup container, final SplashAdListener listener,
                    String adPlaceId, boolean canClick) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                View ad = new View(context);
                ad.setBackgroundColor(Color.rgb(255, 193, 7));
                container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdPresent();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed();
                    }
                }, DISPLAY_MILLIS);
            }
        });
    }

    public static void setAppSid(Context context, String appSid) {
    }
}
