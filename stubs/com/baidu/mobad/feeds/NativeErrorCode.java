// Stand-in for Baidu's ad SDK (an ad service that can't be had here): why a feed request failed.
package com.baidu.mobad.feeds;

public enum NativeErrorCode {
    LOAD_AD_FAILED
}
