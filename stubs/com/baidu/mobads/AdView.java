// Stand-in for Baidu's ad SDK (an ad service that can't be had here): a banner that fills as a
// network with an ad would. Once it is in a window it shows a plain 50dp bar and reports ready,
// then shown.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class AdView extends RelativeLayout {

    private AdViewListener listener;
    private boolean loaded;

    public AdView(Context context, String adPlaceId) {
        super(context);
        setBackgroundColor(Color.rgb(33, 150, 243));
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public static void setAppSid(Context context, String appSid) {
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdReady(AdView.this);
                        listener.onAdShow(new JSONObject());
                    }
                }
            });
        }
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
