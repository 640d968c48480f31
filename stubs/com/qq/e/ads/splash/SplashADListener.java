// Stand-in for Tencent's GDT ad SDK (an ad service that can't be had here): splash events.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {

    void onNoAD(AdError error);

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onADDismissed();

    void onADClicked();
}
