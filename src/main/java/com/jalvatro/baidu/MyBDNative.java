/*
 * Requests Baidu native feed ads for one placement, turns the returned responses into a JSON
 * string keyed by the ad type, and later forwards impression and click reports for a chosen
 * response. SetID comes first; Load then builds and sends the request on the UI thread, and the
 * load callback fills nativeResponses, json, isReady and the load timestamp. isOutdate compares
 * that timestamp with the current time. destroy releases the loader and drops the responses, after
 * which report calls do nothing.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.jalvatro.myadbase.MyNative;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBDNative extends MyNative{
	
	/**
	 * The native loader; destroyed and nulled on every failure path and by destroy.
	 */
	private BaiduNative adView;
	/**
	 * Kept so index-based reports reach responses in the same order as the JSON array sent to the
	 * listener.
	 */
	private List<NativeResponse> nativeResponses;
	
	private Date curDate;

	@Override
	public void Load(FrameLayout adlayout) {
		layout = adlayout;
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				AdView.setAppSid(a, appID);
				adView = new BaiduNative(a, nativeID, new BaiduNative.BaiduNativeNetworkListener() {
					
					@Override
					public void onNativeLoad(List<NativeResponse> responses) {
						if(responses != null && responses.size() > 0)
						{
							try {
								nativeResponses = responses;
								JSONObject json2 = new JSONObject();
								JSONArray array = new JSONArray();
								// The loop runs from 1 to size and reads index i - 1, so array
								// entry k matches nativeResponses.get(k); three responses give
								// entries 0, 1 and 2.
								for (int i = 1; i <= responses.size(); i++) {
									JSONObject json = new JSONObject();
									json.put("imageUrl", responses.get(i - 1).getImageUrl());
									json.put("iconUrl",responses.get(i - 1).getIconUrl());
									json.put("logo_leftUrl", responses.get(i - 1).getBaiduLogoUrl());
									json.put("logo_rightUrl", responses.get(i - 1).getAdLogoUrl());
									json.put("title", responses.get(i - 1).getTitle());
									array.put(json);
								}
								// The result has the form {adtype: [{imageUrl, iconUrl,
								// logo_leftUrl, logo_rightUrl, title}, ...]}, e.g. {"exam": [...]}
								// when the type is exam.
								json2.put(adtype, array);
								json = json2.toString();
								listener.OnReady("BDNative:OnReady", json, nativeID, adtype);
								// isReady and the timestamp are set only after OnReady is sent; a
								// JSON error skips both.
								isReady = true;
								curDate = new Date(System.currentTimeMillis());
							} catch (JSONException e) {
								e.printStackTrace();
								if (adView != null) {
									adView.destroy();
								}
								adView = null;
								listener.OnFailed("BDNative:OnFailed " + e.toString(), nativeID, adtype);
							}
						}else
						{
							// A null or empty result counts as a failed load.
							if (adView != null) {
								adView.destroy();
							}
							adView = null;
							listener.OnFailed("BDNative:OnFailed ", nativeID, adtype);
						}
						
					}
					
					@Override
					public void onNativeFail(NativeErrorCode errorCode) {
						if (adView != null) {
							adView.destroy();
						}
						adView = null;
						listener.OnFailed("BDNative:OnFailed " + errorCode.name(), nativeID, adtype);
					}
				});
				RequestParameters requestParameters = new RequestParameters.Builder().downloadAppConfirmPolicy(3).build();
				// Results arrive later through the listener above, not from this call.
				adView.makeRequest(requestParameters);
			}
		});
	}

	// Loaded ads expire after 30 s for "exam" and after 60 s otherwise
	private void checkTime() {
		Date endDate = new Date(System.currentTimeMillis());
		// diff is milliseconds since the last successful load; for example, 45000 marks an "exam"
		// ad outdated but not an ad of another type.
		long diff = endDate.getTime() - curDate.getTime();
		if (adtype.equals("exam")) {
			if (diff >= 1 *30* 1000) {
				// isOutdate is only ever set to true in this class; nothing here resets it.
				isOutdate = true;
			}
		} else {
			if (diff >= 2 *30* 1000) {
				isOutdate = true;
			}
		}
	}
	
	@Override
	public void SetID(String _appid, String _nativeID, String _adtype) {
		appID = _appid;
		nativeID = _nativeID;
		adtype = _adtype;
	}

	@Override
	public boolean isReady() {
		return isReady;
	}

	@Override
	public boolean isOutdate() {
		// Recomputed on each call, so the result can turn true between calls without any new load.
		checkTime();
		return isOutdate;
	}

	@Override
	public String getJson() {
		return json;
	}

	@Override
	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
		if(nativeResponses != null)
		{
			nativeResponses.clear();
		}
		nativeResponses = null;
	}

	@Override
	public void clickReport(int index) {
		if(nativeResponses != null && nativeResponses.size() > 0)
		{
			// Indices outside 0 to size - 1 are ignored silently, as are calls made before a load
			// or after destroy.
			if(index >= 0 && index <= nativeResponses.size() -1)
			{
				// The click is handled by the response itself, given the container layout as its
				// view.
				nativeResponses.get(index).handleClick(layout);
			}
		}
	}

	@Override
	public void showReport(int index) {
		if(nativeResponses != null && nativeResponses.size() > 0)
		{
			if(index >= 0 && index <= nativeResponses.size() -1)
			{
				nativeResponses.get(index).recordImpression(layout);
			}
		}
	}

}
