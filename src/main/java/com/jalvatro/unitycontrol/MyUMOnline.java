/*
 * Wraps the Umeng online-config agent: getData installs the caller's listener before requesting an
 * update so results reach it, and destroy removes the listener.
 */
package com.jalvatro.unitycontrol;

import android.content.Context;

import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;

/**
 * 友盟在线参数的封装类
 */
public class MyUMOnline {
    public void getData(Context context, UmengOnlineConfigureListener configureListener) {
        OnlineConfigAgent.getInstance().setOnlineConfigListener(configureListener);


        OnlineConfigAgent.getInstance().updateOnlineConfig(context);
    }

    public void destroy() {
        OnlineConfigAgent.getInstance().removeOnlineConfigListener();
    }
}
