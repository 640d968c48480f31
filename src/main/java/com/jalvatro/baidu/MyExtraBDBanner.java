/*
 * Wraps the Baidu AdView as a full-width banner pinned to the bottom of a Unity-supplied
 * FrameLayout. Load stores the container and, on the UI thread, passes the app id to the SDK,
 * builds the view, attaches a listener and adds it. The SDK callbacks forward ready, show, fail
 * and close events to the inherited listener. The show callback also records the measured height
 * and hands it to SetMargins. Hiding, failure and close all tear the view down, so another Load is
 * needed to show a new banner; SetID must come first because Load reads appID and bannerID.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class MyExtraBDBanner extends MyBanner
{
	/**
	 * Assigned only inside Load's UI-thread task and set back to null by onAdFailed, onAdClose and
	 * destroy; the UI-thread tasks in SetMargins and SetVisible check it for null before use.
	 */
	private AdView adView;
	
	public void Load(final FrameLayout adlayout)
	{		
		// The container is kept so that each teardown path removes the view from the same parent
		// it was added to.
		this.layout = adlayout;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{   
				// The app id goes to the SDK before the AdView is constructed, so SetID must
				// already have run.
				AdView.setAppSid(activity, appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				adView = new AdView(activity,bannerID);
				adView.setFocusable(true);
				adView.setFocusableInTouchMode(true);
                adView.setListener(new AdViewListener()
                	{
                    @Override
                        public void onAdSwitch() 
						{ 
                        }
                    
                        @Override
                        public void onAdShow(JSONObject info) 
                        {
                            bannerHeight = adView.getHeight();
							listener.OnShow("BDBanner:OnShow",bannerHeight);
							// SetMargins then fixes the view at the measured bannerHeight, still
							// bottom-aligned.
							SetMargins();
                        }

                        @Override
                        public void onAdReady(AdView adView) 
                        {
                            listener.OnReady("BDBanner:OnReady");
                        }

                        @Override
                        public void onAdFailed(String reason) 
                        {
                            // Failure and close both detach and destroy the view and null the
                            // field, so later SetMargins or SetVisible calls do nothing until Load
                            // runs again.
                            layout.removeView(adView);
							adView.destroy();
							adView = null;
							listener.OnFailed("BDBanner:OnFailed");
                        }
                    
                        @Override
                        public void onAdClick(JSONObject info) 
						{
                        }
                    
                        @Override
                        public void onAdClose(JSONObject info) 
                        {
                            layout.removeView(adView);
							adView.destroy();
							adView = null;
							listener.OnClose("BDBanner:OnClose");
                        }
                });
                //调整到下方
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
                // Added at its own height, which onAdShow reads and applies.
                layout.addView(adView,params);
			}
		});	
	}
	
	public void   SetID(String appID,String bannerID)
	{
		this.appID = appID;
		this.bannerID = bannerID;
	}
	
	/**
	 * The top offset, the per-edge margins and the mask are all ignored by this class, so the
	 * banner always stays bottom-anchored.
	 */
	public void   SetBannerTop(int top) 
	{
	}
	
	public void   SetMargins()
	{   
		// The params are built on the calling thread from bannerHeight as it stands at that
		// moment; only applying them is posted to the UI thread.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,bannerHeight,Gravity.BOTTOM);
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{   
				if (adView == null) return;
				adView.setLayoutParams(params);
				Log.i("unity", ""+adView.getHeight());
			}
		});
	}
	
	public void SetMargins(int left,int top,int right,int bottom)
	{   
		
	}
	
	public void SetVisible(boolean isShow)
	{   
	   // Only a hide request does anything, and it does more than hide: it destroys the banner, so
	   // showing it again needs a new Load. SetVisible(true) changes nothing.
	   if(isShow == false)
	   {
	        final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	if (adView != null) adView.setVisibility(View.GONE);
					destroy();
                }
            });
       }
	}
	
	public void SetMask(boolean  isMask)
	{   
	}
	
	/**
	 * The null check lets this run more than once without effect, and adView is cleared whether or
	 * not a view existed.
	 */
	public void destroy()
	{   
		if(adView!=null)
		{
			layout.removeView(adView);
			adView.destroy();		
		}
		adView = null;
	}
}
