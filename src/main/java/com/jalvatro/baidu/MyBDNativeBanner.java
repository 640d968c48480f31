/*
 * Shows a Baidu native feed ad as a full-width image banner inside a Unity-hosted FrameLayout.
 * Load creates the ImageView and requests native ads, and fetchimage downloads the ads' image
 * URLs. The first non-null bitmap is then shown, with its height scaled to the screen width. A
 * one-shot Timer moves to the next available bitmap every changeCount seconds; after the last one,
 * reLoad tears everything down and calls Load again. Each failure path clears the image, bitmaps,
 * responses, ad object and layout views, then reports OnFailed. View work is posted to the UI
 * thread, while the timer callback runs on the Timer's own thread.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.BaiduNative.BaiduNativeNetworkListener;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyBDNativeBanner extends MyBanner{
	private ImageView image;
	private BaiduNative adView;
	/**
	 * Indexed by currentIndex alongside nativeResponses; calcIndex skips null slots.
	 */
	private Bitmap[] bitmaps;
	private DownImage urlimage;
	/**
	 * Picks both the bitmap on screen and the response used for impression and click reporting.
	 */
	private int currentIndex = 0;
	private Timer changeTimer;
	/**
	 * Kept in a field so an ImageView created by a later Load, such as one from reLoad, starts
	 * with the last requested visibility.
	 */
	private boolean isShow = true;
	/**
	 * Seconds between rotations; startTimer multiplies it by 1000 for the Timer delay in
	 * milliseconds.
	 */
	private int changeCount = 10;
	private List<NativeResponse> nativeResponses;
	
	@Override
	public void Load(FrameLayout adlayout) {
		// Stored so reLoad can call Load(layout) again and every teardown path can clear its
		// views.
		layout = adlayout;
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdView.setAppSid(activity,appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				image = new ImageView(UnityPlayer.currentActivity);
				if(isShow){
					image.setVisibility(View.VISIBLE);
				}else{
					image.setVisibility(View.GONE);
				}
				if(isMask){
					// MULTIPLY with #666666 scales each colour channel to about 40% (102/255),
					// darkening the ad, while MULTIPLY with white leaves it unchanged.
					image.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.MULTIPLY);
				}else{
					image.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
				}
				adView = new BaiduNative(activity, bannerID,
					new BaiduNativeNetworkListener() {
						
						@Override
						public void onNativeLoad(List<NativeResponse> responses) {
							// An empty or null list is handled the same as a network failure.
							if(responses!=null&&responses.size()>0){
								String[] mStrings = new String[responses.size()];
								nativeResponses = responses;
								// Runs i from 1 to size and writes slot i-1, so mStrings[k] holds
								// the URL of responses[k].
								for (int i = 1; i <= responses.size(); i++) {
									mStrings[i-1] = responses.get(i-1).getImageUrl();
								}
								fetchimage(mStrings);
							}else{
								if(image!=null){
									image.setImageBitmap(null);
								}
								// With image null, SetVisible, SetMask and SetMargins do nothing
								// until the next Load creates a new view.
								image = null;
								if(bitmaps!=null){
									bitmaps = null;
								}
								if(nativeResponses!=null){
									nativeResponses.clear();
								}
								nativeResponses = null;
								if(adView!=null){
									adView.destroy();
								}
								adView = null;
								if(layout!=null){
									layout.removeAllViews();
								}
								bannerHeight = 0;
								currentIndex = 0;
								listener.OnFailed("BDNativeBanner:OnFailed");
							}
						}
						
						@Override
						public void onNativeFail(NativeErrorCode errorCode) {
							if(image!=null){
								image.setImageBitmap(null);
							}
							image = null;
							if(bitmaps!=null){
								bitmaps = null;
							}
							if(nativeResponses!=null){
								nativeResponses.clear();
							}
							nativeResponses = null;
							if(adView!=null){
								adView.destroy();
							}
							adView = null;
							if(layout!=null){
								layout.removeAllViews();
							}
							bannerHeight = 0;
							currentIndex = 0;
							listener.OnFailed("BDNativeBanner:OnFailed");
						}
					});
				RequestParameters requestParameters = new RequestParameters.Builder()
						.downloadAppConfirmPolicy(3)
						.build();
				adView.makeRequest(requestParameters);
				// The view is added at the top before any ad arrives; its height stays
				// WRAP_CONTENT until SetMargins applies bannerHeight.
				LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
				params.topMargin = top;
				layout.addView(image, params);
			}
		});
	}

	@Override
	public void SetID(String aid, String bid) {
		appID = aid;
		bannerID = bid;
	}

	@Override
	public void SetBannerTop(int t) {
		top = t;
	}

	@Override
	public void SetMargins() {
		// The params are built on the calling thread from bannerHeight at call time, then applied
		// on the UI thread.
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, bannerHeight);
		params.topMargin = top; 
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(image!=null){
					image.setLayoutParams(params);
					Log.i("unity", image.getHeight()+"");
				}
			}});
	}

	@Override
	public void SetMargins(int left, int top, int right, int bottom) {
	}

	@Override
	public void SetVisible(final boolean isShow) {
		// The field is written before the UI post, so a Load that runs later already sees the new
		// value.
		this.isShow = isShow;
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isShow){
					if(image!=null)image.setVisibility(View.VISIBLE);
				}else{
					if(image!=null)image.setVisibility(View.GONE);
				}
			}});
	}

	@Override
	public void SetMask(final boolean isMask) {
		this.isMask = isMask;
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isMask){
					if(image!=null)image.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.MULTIPLY);
				}else{
					if(image!=null)image.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
				}
			}});
	}
	
	private void startTimer(){
		// Cancelling any earlier timer keeps at most one rotation pending.
		if(changeTimer!=null){
			changeTimer.cancel();
			changeTimer = null;
		}
		changeTimer = new Timer();
		final Timer timer = changeTimer;
		TimerTask timerTask = new TimerTask(){

			@Override
			public void run() {
				// The timer is one-shot and its thread ends here; setViewImage starts a new one after
				// each image is shown, so rotation continues only while images keep being found.
				timer.cancel();
				changeTimer = null;
				currentIndex++;
				// With 3 responses, an index of 1 becomes 2, and 3>3 is false, so calcIndex scans
				// from 2; an index of 2 becomes 3, and 4>3 is true, so the banner reloads.
				if(currentIndex+1>nativeResponses.size()){
					currentIndex = 0;
					reLoad();
				}else{
					boolean isHaveImage = calcIndex();
					if(isHaveImage){
						setViewImage();
						// setViewImage computes bannerHeight on this Timer thread before its UI
						// post, and SetMargins posts after it, so the new height is applied after
						// the new bitmap is set.
						SetMargins();
					}else{
						currentIndex = 0;
						reLoad();
					}
				}
			}
			
		};
		changeTimer.schedule(timerTask, changeCount*1000);
	}
	
	/**
	 * Tears down on the UI thread and then calls Load, which builds a new ImageView and makes a
	 * new ad request.
	 */
	private void reLoad(){
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(image!=null){
					image.setImageBitmap(null);
				}
				image = null;
				if(bitmaps!=null){
					bitmaps = null;
				}
				if(nativeResponses!=null){
					nativeResponses.clear();
				}
				nativeResponses = null;
				if(adView!=null){
					adView.destroy();
				}
				adView = null;
				if(layout!=null){
					layout.removeAllViews();
				}
				bannerHeight = 0;
				currentIndex = 0;
				Load(layout);
			}
		});
	}
	
	/**
	 * Scans forward from currentIndex to the first non-null bitmap and moves currentIndex there.
	 * For [null, bmp, null], a start of 0 gives index 1 and true, and a start of 2 gives false. An
	 * empty array also gives false.
	 */
	private boolean calcIndex() {
		boolean isHaveImage = false;
		for (int i = currentIndex; i <= bitmaps.length-1; i++) {
			if(bitmaps[i]!=null){
				currentIndex = i;
				isHaveImage = true;
				break;
			}
			if(i==bitmaps.length-1){
				isHaveImage = false;
			}
		}
		return isHaveImage;
	}
	
	private void setViewImage(){
		showReport(currentIndex);
		final Bitmap bitmap = bitmaps[currentIndex];
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		DisplayMetrics metric = new DisplayMetrics();   
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int sceenWidth = metric.widthPixels;
		// For a 1080-pixel-wide screen and a 640x100 image: 1080/640 = 1.6875, times 100 = 168.75,
		// truncated to 168.
		bannerHeight = (int) ((sceenWidth/(float)imageWidth)*imageHeight);
		final Activity activity=UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				image.setImageBitmap(null);
				image.setImageBitmap(bitmap);
				image.setScaleType(ScaleType.CENTER_CROP);
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.OnClick("BDNativeBanner:OnClick");
						// Reads currentIndex at click time, not at the time the listener was
						// attached.
						clickReport(currentIndex);
					}
				});
				listener.OnShow("BDNativeBanner:OnShow",bannerHeight);
				// Starting the timer only after the image is on screen chains the rotation: each
				// shown image schedules the next change.
				startTimer();
			}});
	}

	private void fetchimage(String[] urls) {
		 urlimage = new DownImage(-1);
		 urlimage.FreedomLoadTask(new DownImage.FreedomCallback() {
			@Override
			public void imageLoaded(Bitmap[] imageDrawable, String now) {
				// The downloader reports "fail" or "ready"; any other value changes nothing here
				// except clearing urlimage.
				if(now.equals("fail")){
					if(image!=null){
						image.setImageBitmap(null);
					}
					image = null;
					if(bitmaps!=null){
						bitmaps = null;
					}
					if(nativeResponses!=null){
						nativeResponses.clear();
					}
					nativeResponses = null;
					if(adView!=null){
						adView.destroy();
					}
					adView = null;
					if(layout!=null){
						layout.removeAllViews();
					}
					bannerHeight = 0;
					currentIndex = 0;
					if (listener != null) {
						listener.OnFailed("BDNativeBanner:OnFailed image is null");
					}
				}else if(now.equals("ready")){
					currentIndex = 0;
					// clone gives this class its own array (a shallow copy), so later changes to
					// the downloader's array do not alter the set being rotated.
					bitmaps = imageDrawable.clone();
					boolean isHaveImage = calcIndex();
					if(isHaveImage){
						if (listener != null) {
							// Listeners receive OnReady before the OnShow that setViewImage sends.
							listener.OnReady("BDNativeBanner:OnReady");
						}
						setViewImage();
						SetMargins();
					}else{
						if(image!=null){
							image.setImageBitmap(null);
						}
						image = null;
						if(bitmaps!=null){
							bitmaps = null;
						}
						if(nativeResponses!=null){
							nativeResponses.clear();
						}
						nativeResponses = null;
						if(adView!=null){
							adView.destroy();
						}
						adView = null;
						if(layout!=null){
							layout.removeAllViews();
						}
						bannerHeight = 0;
						currentIndex = 0;
						if (listener != null) {
							listener.OnFailed("BDNativeBanner:OnFailed image is null");
						}
					}
				}
				// Drops the downloader reference after either outcome; a later fetchimage creates
				// a new one.
				urlimage = null;
			}
		});
		 urlimage.execute(urls);
	}
	
	private void clickReport(final int index){
		// The bounds check skips reporting when responses were cleared by a teardown or the index
		// is past the list.
		if(nativeResponses!=null&&nativeResponses.size()>0&&index>=0&&index<=nativeResponses.size()-1){
			nativeResponses.get(index).handleClick(layout);
		}
	}
	
	private void showReport(final int index){
		if(nativeResponses!=null&&nativeResponses.size()>0&&index>=0&&index<=nativeResponses.size()-1){
			// Records an impression every time an image is shown, including on each timer
			// rotation.
			nativeResponses.get(index).recordImpression(layout);
		}
	}
}
