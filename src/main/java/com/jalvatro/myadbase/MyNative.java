/*
 * Base for a native ad whose subclasses implement SetID and override the rest. Callers poll
 * isReady, isOutdate and getJson, which return the flags and JSON text a subclass sets, and pass
 * clicks and impressions by index to the report methods. Load, destroy and the report methods do
 * nothing in this base.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class MyNative {
	
	protected MyNativeListener listener;
	protected String appID;
	protected String nativeID;
	protected FrameLayout layout = null;  //用来定位 广告的位置
	protected RelativeLayout layoutMask = null;
	protected boolean isReady = false;
	protected boolean isOutdate = false;
	protected String adtype = null;
	
	/**
	 * Starts as the four-character text "null", not a null reference, so getJson returns that text
	 * until a subclass assigns it.
	 */
	protected String json = "null";
	
	//开放给外部接口
	public void Load(FrameLayout adlayout)
	{
		
	}
	
	public abstract void SetID(String appID, String nativeID, String adtype);

	//给内部监听结果
	public void SetListener(MyNativeListener l) {
		listener = l;
	}

	public boolean isReady() {
		return isReady;
	}
	
	public boolean isOutdate() {
		return isOutdate;
	}

	public String getJson() {
		return json;
	}
	
	public void destroy() {
		
	}
	
	public void clickReport(int index)
	{
		
	}
	
	public void showReport(int index) {
		
	}
	
	public void clickReportWithPos(int index, int x, int y)
	{
		
	}

	public void clickReportWithPos2(int index, int p1x, int p1y, int p2x, int p2y)
	{
		
	}
}
