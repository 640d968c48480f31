/*
 * Creates a Baidu banner ad view on the UI thread, places it at the top of a given FrameLayout,
 * and reports show, ready, fail, click and close events to the listener. SetID and SetBannerTop
 * should be called before Load, because Load reads appID, bannerID and top. The ad view and a
 * full-size overlay inside it are shared state: the fail and close callbacks remove and null them,
 * and each later setter posts to the UI thread and returns if the view is gone. Once an ad shows,
 * its measured height fixes the banner's layout height, and SetMask dims or clears the overlay.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class MyBDBanner extends MyBanner {

	/**
	 * Null until Load's UI-thread runnable runs, and set back to null when the ad fails or closes;
	 * every setter checks it on the UI thread before use.
	 */
	private AdView adView;

	@Override
	public void Load(FrameLayout adlayout) {
		layout = adlayout;
		final Activity a = UnityPlayer.currentActivity;
		// All view work happens in this posted runnable, so Load can return before adView exists.
		a.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The app ID is registered before the AdView is built with the banner placement
				// ID.
				AdView.setAppSid(a, appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				adView = new AdView(a, bannerID);
				adView.setFocusable(true);
				adView.setFocusableInTouchMode(true);
				adView.setListener(new AdViewListener() {
					
					@Override
					public void onAdSwitch() {
						
					}
					
					@Override
					public void onAdShow(JSONObject info) {
						// The overlay was added hidden in Load and is shown only once an ad is
						// actually displayed; bringToFront keeps it above the ad content inside
						// adView.
						layoutMask.setVisibility(View.VISIBLE);
						layoutMask.bringToFront();
						// Reapplies the last requested mask state, which may have been set before
						// the overlay existed.
						SetMask(isMask);
						// The height is read after the ad shows, so SetMargins can fix the view
						// at the rendered banner's height.
						bannerHeight = adView.getHeight();
						listener.OnShow("BDBanner:OnShow", bannerHeight);
						SetMargins();
					}
					
					@Override
					public void onAdReady(AdView readyView) {
						listener.OnReady("BDBanner:OnReady");
					}
					
					@Override
					public void onAdFailed(String reason) {
						// Clearing the overlay first makes SetMask stop posting work, and nulling
						// adView makes the posted setters return early; a new banner needs another
						// Load.
						layoutMask = null;
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnFailed("BDBanner:OnFailed");
					}
					
					@Override
					public void onAdClick(JSONObject info) {
						listener.OnClick("BDBanner:OnClick");
					}
					
					@Override
					public void onAdClose(JSONObject info) {
						// Same teardown as onAdFailed, followed by the close notification.
						layoutMask = null;
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnClose("BDBanner:OnClose");
					}
				});
				
				// Width fills the container, height wraps the ad until onAdShow measures it, and
				// the top margin pushes it down by the value from SetBannerTop.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
				params.setMargins(0, top, 0, 0);
		        layout.addView(adView, params);
		        
		        // Overlay inside the banner used to dim it via SetMask
		        layoutMask = new RelativeLayout(a);
		        RelativeLayout.LayoutParams paramsMask = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		        adView.addView(layoutMask, paramsMask);
		        // Hidden until onAdShow, so the overlay stays out of the way while no ad is shown.
		        layoutMask.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void SetID(String _appID, String _bannerID) {
		appID = _appID;
		bannerID = _bannerID;
	}

	@Override
	public void SetBannerTop(int _top) {
		top = _top;
	}

	@Override
	public void SetMargins() {

		// Built on the calling thread from the current bannerHeight and top; for example, height
		// 150 and top 40 give a full-width, 150-pixel-tall banner 40 pixels below the container's
		// top.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight, Gravity.TOP);
		params.setMargins(0, top, 0, 0);
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adView == null) return;
				adView.setLayoutParams(params);
				Log.i("unity", adView.getHeight() + "");
			}
		});

	}

	@Override
	public void SetMargins(int left, int top, int right, int bottom) {
		Log.i("unity", left + " " + top + " " + right + " " + bottom);

		// Unlike the no-argument overload, this fills the container in both directions and anchors
		// to the bottom with the four given margins; the top parameter shadows the field, so the
		// stored top stays unchanged.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
		params.setMargins(left, top, right, bottom);
		Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adView == null) return;
				adView.setLayoutParams(params);
				Log.i("unity", adView.getHeight()+ "");
			}
		});
	}

	@Override
	public void SetVisible(final boolean isShow) {
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adView == null) return;
				// GONE rather than INVISIBLE, so the hidden banner takes no layout space.
				if (isShow) {
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void SetMask(final boolean _isMask) {
		// isMask is stored even when no mask exists yet, and onAdShow applies it to the new mask.
		// The colour change itself only runs while layoutMask is non-null.
		isMask = _isMask;
		if(layoutMask != null)
		{
			Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Checked again on the UI thread, because a close or fail callback may null
					// the overlay after the outer check.
					if (layoutMask == null) return;
					if(_isMask)
					{
						// Both branches keep black and change only opacity: alpha 200 of 255 dims
						// the banner heavily, while 0 makes the overlay fully transparent.
						layoutMask.setBackgroundColor(Color.rgb (0, 0, 0));
						layoutMask.getBackground().setAlpha(200);
					}else
					{
						layoutMask.setBackgroundColor(Color.rgb (0, 0, 0));
						layoutMask.getBackground().setAlpha(0);
					}
				}
			});
		}
	}

}
