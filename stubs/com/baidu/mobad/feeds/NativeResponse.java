// Stand-in for Baidu's ad SDK (an ad service that can't be had here): one feed ad, as a run
// hands it to BaiduNative.setAds. An impression is counted; a click opens the ad's page.
package com.baidu.mobad.feeds;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class NativeResponse {

    private final String title;
    private final String imageUrl;
    private final String iconUrl;
    private final String clickUrl;
    private int impressions;

    public NativeResponse(String title, String imageUrl, String iconUrl, String clickUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
        this.clickUrl = clickUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getBaiduLogoUrl() {
        return "";
    }

    public String getAdLogoUrl() {
        return "";
    }

    public void recordImpression(View view) {
        impressions++;
    }

    public int getImpressions() {
        return impressions;
    }

    public void handleClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }
}
