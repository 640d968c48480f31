/*
 * Shows a GDT splash ad in a new full-screen FrameLayout that Load adds to the activity's content
 * view, with a margin taken from SetTop. The SplashAD is constructed on the UI thread with that
 * container, the stored ids and a listener. The listener forwards failure, presentation, dismissal
 * and clicks to the inherited listener.
 */
package com.jalvatro.gdt;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jalvatro.myadbase.MySplash;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

public class MyGDTSplash extends MySplash
{
	private SplashAD adView;
	
	public void Load(final FrameLayout adlayout)
	{		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				final FrameLayout layout = new FrameLayout(activity);
				FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(
				    FrameLayout.LayoutParams.MATCH_PARENT,
				    FrameLayout.LayoutParams.MATCH_PARENT,
				    Gravity.TOP);
				// The SetTop value becomes the bottom margin. For example, 200 leaves a 200 px
				// strip at the bottom of the screen that the splash does not cover.
				LP.setMargins(0, 0, 0, top);
				activity.addContentView(layout, LP);
				
				SplashADListener listenersp = new SplashADListener()
				{
					public void onNoAD(AdError error)
					{
						listener.OnFailed("GDTSplash:OnFailed :"+error.toString());
					}

					public void onADPresent()
					{
						listener.OnShow("GDTSplash:OnShow");
					}

					public void onADTick(long millisUntilFinished)
					{
					}

					public void onADDismissed()
					{
						listener.OnClose("GDTSplash:OnClose");
						// Only the container's first child is removed on dismissal; the container
						// itself stays in the content view.
						layout.removeViewAt(0);
					}

					public void onADClicked()
					{
						listener.OnClick("GDTSplash:OnClick");
					}
				};
				// No separate show call follows in this code; the SDK object receives the
				// container and the listener when it is constructed.
				adView = new SplashAD(activity,layout,appID,splashID,listenersp);
				return;
			}
		});
	}
	
	public void   SetID(String appID,String splashID)
	{
		this.appID = appID;
		this.splashID = splashID;
	}
	
	public void   SetTop(int top)
	{
		this.top = top;
	}
}
