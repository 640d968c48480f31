/*
 * Shows the SDK's stock splash ad. Load works on the UI thread: it sets the app ID, adds a
 * full-width FrameLayout with a bottom margin of `top`, and builds a SplashAd that draws into it.
 * The listener passes show, click, close and failure on to listener, and on close or failure it
 * detaches the layout.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.AppActivity;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.jalvatro.myadbase.MySplash;
import com.unity3d.player.UnityPlayer;

public class MyBDSplash extends MySplash {
    private SplashAd adView;

    @Override
    public void Load(FrameLayout adlayout) {
        final Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                SplashAd.setAppSid(activity,appID);
                AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);

                final FrameLayout layout=new FrameLayout(activity);
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.TOP);
                // The bottom margin of `top` pixels is left free below the ad.
                params.setMargins(0,0,0,top);
                activity.addContentView(layout, params);

                SplashAdListener listenersp= new SplashAdListener() {

                    @Override
                    public void onAdDismissed() {
                        listener.OnClose("BDSplash:OnClose");
                        // The first child of the layout is removed before the layout itself is
                        // detached from its parent.
                        layout.removeViewAt(0);
                        ViewGroup vg = (ViewGroup) layout.getParent();
                        vg.removeView(layout);
                    }

                    @Override
                    public void onAdFailed(String reason) {
                        // On failure only the layout is detached, without removing any child
                        // first.
                        listener.OnFailed("BDSplash:OnFailed :"+reason);
                        ViewGroup vg = (ViewGroup) layout.getParent();
                        vg.removeView(layout);
                    }

                    @Override
                    public void onAdPresent() {
                        listener.OnShow("BDSplash:OnShow");
                    }

                    @Override
                    public void onAdClick() {
                        listener.OnClick("BDSplash:OnClick");
                    }
                };
                // No other call is made on adView here; the outcome arrives through listenersp.
                adView=new SplashAd(activity, layout, listenersp, splashID, true);
            }
        });
    }

    @Override
    public void SetID(String _appID,String _splashID) {
        appID=_appID;
        splashID=_splashID;
    }

    @Override
    public void SetTop(int _top) {
        top=_top;
    }
}
