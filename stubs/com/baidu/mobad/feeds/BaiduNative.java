// Stand-in for Baidu's ad SDK (an ad service that can't be had here): a feed request answers,
// on the main thread, with the ads a run handed to setAds for that placement, and fails with
// LOAD_AD_FAILED when it has none.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduNative {

    public interface BaiduNativeNetworkListener {

        void onNativeLoad(List<NativeResponse> responses);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private static final Map<String, List<NativeResponse>> ads = new HashMap<String, List<NativeResponse>>();

    private final String adPlaceId;
    private BaiduNativeNetworkListener listener;

    /** The ads that requests for this placement answer with; none makes them fail. */
    public static synchronized void setAds(String adPlaceId, List<NativeResponse> responses) {
        ads.put(adPlaceId, responses);
    }

    public BaiduNative(Context context, String adPlaceId, BaiduNativeNetworkListener listener) {
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    public void makeRequest(RequestParameters parameters) {
        final List<NativeResponse> served;
        synchronized (BaiduNative.class) {
            List<NativeResponse> forPlace = ads.get(adPlaceId);
            served = forPlace == null ? new ArrayList<NativeResponse>() : new ArrayList<NativeResponse>(forPlace);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaiduNativeNetworkListener current = listener;
                if (current == null) {
                    return;
                }
                if (served.isEmpty()) {
                    current.onNativeFail(NativeErrorCode.LOAD_AD_FAILED);
                } else {
                    current.onNativeLoad(served);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
