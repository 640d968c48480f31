/*
 * Shows a GDT BannerView at a fixed 50dp height, placed from the top of a Unity-supplied
 * FrameLayout by a stored top offset. Load runs on the UI thread: it converts the height to
 * pixels, builds and configures the view, starts loading, adds the view to the container and puts
 * a hidden full-size mask layout inside it. On exposure the mask is shown, raised and tinted from
 * the saved isMask, then the height is reported and the layout is reapplied. No-ad and close
 * callbacks tear everything down. Load reads the ids and the offset stored by SetID and
 * SetBannerTop, so those calls come first.
 */
package com.jalvatro.gdt;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvatro.myadbase.MyBanner;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

public class MyGDTBanner extends MyBanner
{
	private BannerView adView;
	
	public void Load(final FrameLayout adlayout)
	{		
		this.layout = adlayout;
		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
				// 50dp banner height converted to pixels
				float px =  densityDpi * 50.0F / 160.0F;
				// Example: at 480 dpi, 480 * 50 / 160 = 150 px; the cast drops any fraction, so at
				// 213 dpi 66.56 becomes 66 px.
				bannerHeight = (int)px;
				adView = new BannerView(activity,ADSize.BANNER,appID, bannerID); 
				adView.setRefresh(30); 
				adView.setShowClose(true);
				adView.setADListener(new AbstractBannerADListener() 
				{ 
					@Override 
					public void onADReceiv() 
					{  
						listener.OnReady("GDTBanner:OnReady");
					} 
  
					@Override 
					public void onADExposure() 
					{
						// bringToFront lifts the mask above the ad content inside adView, so its
						// tint covers the banner once SetMask applies it.
						layoutMask.setVisibility(View.VISIBLE);
						layoutMask.bringToFront();
					    SetMask(isMask);
					    listener.OnShow("GDTBanner:OnShow",bannerHeight);
						SetMargins();
					}

					@Override 
					public void onNoAD(AdError adError) 
					{ 
						// The mask is a child of adView and goes with it; clearing the reference
						// also makes later SetMask calls skip their UI work.
						layoutMask = null;
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnFailed("GDTBanner:OnFailed");
					} 
  
					@Override 
					public void onADClosed() 
					{  
						layoutMask = null;
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnClose("GDTBanner:OnClose");
					}  
					
					@Override 
					public void onADClicked() 
					{
						listener.OnClick("GDTBanner:OnClick");
					}
				}); 
				// Loading starts before the view is attached and before the mask exists; both of
				// those follow in this same UI-thread task.
				adView.loadAD(); 
				FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,bannerHeight,Gravity.TOP);
				// Only the top margin is set, and it is read once here, so the offset must be
				// stored before Load runs.
				params.setMargins(0, top, 0, 0);
				layout.addView(adView,params);
				layoutMask = new RelativeLayout(activity);
				RelativeLayout.LayoutParams paramsMask=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				adView.addView(layoutMask,paramsMask);
				// The mask stays GONE until onADExposure makes it visible, so nothing of it is
				// drawn before an ad is shown.
				layoutMask.setVisibility(View.GONE);
			}
		});
	}
	
	public void   SetID(String appID,String bannerID)
	{
		this.appID = appID;
		this.bannerID = bannerID;
	}
	
	public void   SetBannerTop(int top) 
	{
		this.top = top;
	}
	
	public void   SetMargins()
	{   
		// Rebuilds the layout Load used (bannerHeight tall, top-aligned, offset by the stored top)
		// from the values current on the calling thread.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,bannerHeight,Gravity.TOP);
		params.setMargins(0, top, 0, 0);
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
	
	/**
	 * Unlike SetMargins(), this fills the container in both directions, bottom-aligned, inset by
	 * the given margins. The top parameter shadows the field, so SetBannerTop's value plays no
	 * part here. Example: (0, 100, 0, 0) makes the view run from 100 px below the container's top
	 * down to its bottom.
	 */
	public void SetMargins(int left,int top,int right,int bottom)
	{   
		Log.i("unity", ""+left+" "+top+" "+right+" "+bottom);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT,Gravity.BOTTOM);
		params.setMargins(left,top,right,bottom);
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
	
	/**
	 * Hiding here can be undone: the existing view only switches between GONE and VISIBLE and is
	 * never destroyed.
	 */
	public void SetVisible(final boolean isShow)
	{   
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
				if (adView == null) return;
				if(isShow == true)
				{
					adView.setVisibility(View.VISIBLE);
				}
				else
				{
					adView.setVisibility(View.GONE);
				}
            }
        });
	}
	
	public void SetMask(final boolean  isMask)
	{   
		this.isMask = isMask;
		// isMask is saved even without a mask; onADExposure reapplies it when the mask appears.
		if (layoutMask != null)
		{
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
					if (layoutMask == null) return;
					if(isMask)
					{
						// An alpha of 200 out of 255 gives black at about 78% opacity; the other
						// branch keeps the same colour at alpha 0, which is fully transparent.
						layoutMask.setBackgroundColor(Color.rgb(0, 0, 0));
						layoutMask.getBackground().setAlpha(200);//0~255透明度值
					}
					else
					{
		                layoutMask.setBackgroundColor(Color.rgb(0, 0, 0));
						layoutMask.getBackground().setAlpha(0);//0~255透明度值
					}
                }
            });
		}
	}
}
