// Stand-in for Tencent's GDT ad SDK (an ad service that can't be had here): a banner that fills
// as a network with an ad would. loadAD shows a plain bar and reports received, then exposed.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        setBackgroundColor(Color.rgb(76, 175, 80));
    }

    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean showClose) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADReceiv();
                    listener.onADExposure();
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
