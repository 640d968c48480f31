package com.jalvatro.unitycontrol;

import android.os.Bundle;

import com.jalvatro.location.MyLocation;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: FirstPageActivity starts it by name once the terms are accepted.
 */
public class MyUMShareActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		MyLocation.getInstance().init(this);
		// app key and channel come from the manifest's UMENG_APPKEY and UMENG_CHANNEL
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
	}
}
