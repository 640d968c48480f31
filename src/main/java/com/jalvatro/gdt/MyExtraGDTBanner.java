/*
 * Fills the MyBanner interface for a GDT banner slot without ever creating a banner. SetID only
 * stores the ids, and every other method is either empty or works on a BannerView field that
 * nothing assigns.
 */
package com.jalvatro.gdt;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvatro.myadbase.MyBanner;
import com.qq.e.ads.banner.BannerView;
import com.unity3d.player.UnityPlayer;

/**
 * Load is empty, so adView stays null; SetMargins, SetVisible(false) and destroy pass over it.
 */
public class MyExtraGDTBanner extends MyBanner
{
	private BannerView adView;
	
	public void Load(final FrameLayout adlayout)
	{		
		
	}
	
	public void   SetID(String appID,String bannerID)
	{
		this.appID = appID;
		this.bannerID = bannerID;
	}
	
	public void   SetBannerTop(int top) 
	{
	}
	
	public void   SetMargins()
	{   
		// The params are still built from bannerHeight on the calling thread before the UI-thread
		// task finds adView null and returns.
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
	   // Only a hide request posts work to the UI thread, and that work ends in destroy;
	   // SetVisible(true) is ignored.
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
