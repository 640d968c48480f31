/*
 * Abstract base for a splash ad holding the app and splash ids and a top offset. Subclasses
 * implement Load, SetID and SetTop and report through the listener set by SetListener.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;

public abstract class MySplash {
	protected MySplashListener listener;
	protected String appID;
	protected String splashID;
	protected int top = 0;
	
	public MySplash() {
	}
	
	//开放给外部接口
	public abstract void Load(FrameLayout adlayout);
	
	public abstract void SetID(String appID, String splashID);
	public abstract void SetTop(int top);
	
	//给内部监听结果
	public void SetListener(MySplashListener l) {
		listener = l;
	}
}
