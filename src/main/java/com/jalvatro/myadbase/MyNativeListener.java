package com.jalvatro.myadbase;

/**
 * Hears whether a native ad request for an adtype was served.
 */
public interface MyNativeListener {

	void OnReady(String msg, String json, String nativeID, String adtype);

	void OnFailed(String msg, String nativeID, String adtype);
}
