/*
 * Abstract base for a banner ad. It holds the app and banner ids, the container FrameLayout, an
 * optional RelativeLayout mask with its isMask flag, and the banner height and top offset.
 * Subclasses implement loading, id setup, margins, visibility and masking, and report results
 * through the listener stored by SetListener.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class MyBanner {

	protected MyBannerListener listener;
	protected String appID;
	protected String bannerID;
	protected FrameLayout layout = null;
	protected RelativeLayout layoutMask = null;
	protected int bannerHeight = 0;
	protected int top = 0;
	protected boolean isMask = false;
	

	public MyBanner() {
		
	}
	
	//开放给外部接口
	public abstract void Load(FrameLayout adlayout);
	
	public abstract void SetID(String appID, String bannerID);
	public abstract void SetBannerTop(int top);
	public abstract void SetMargins();
	public abstract void SetMargins(int left, int top, int right, int bottom);
	public abstract void SetVisible(boolean isVisible);
	public abstract void SetMask(boolean isMask);
	
	//给内部监听结果
	public void SetListener(MyBannerListener l) {
		listener = l;
	}

}
