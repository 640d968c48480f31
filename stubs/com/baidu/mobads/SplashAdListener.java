// Stand-in for Baidu's ad SDK (an ad service that can't be had here): splash events.
package com.baidu.mobads;

public interface SplashAdListener {

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdPresent();

    void onAdClick();
}
