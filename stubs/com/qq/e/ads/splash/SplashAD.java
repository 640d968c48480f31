// Stand-in for Tencent's GDT ad SDK (an ad service that can't be had here): a splash that fills
// as a network with an ad would. It puts a plain full-size view in the container, reports it
// present, ticks once a second and dismisses it after DISPLAY_MILLIS.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class SplashAD {

    public static final long DISPLAY_MILLIS = 5000;

    public SplashAD(final Activity activity, final ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                View ad = new View(activity);
                ad.setBackgroundColor(Color.rgb(156, 39, 176));
                container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADPresent();
                for (long left = DISPLAY_MILLIS; left >= 0; left -= 1000) {
                    final long tick = left;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tick == 0) {
                                listener.onADDismissed();
                            } else {
                                listener.onADTick(tick);
                            }
                        }
                    }, DISPLAY_MILLIS - left);
                }
            }
        });
    }
}
