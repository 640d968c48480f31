package com.jalvatro.myadbase;

/**
 * Hears a banner's events; each message names the network and the event.
 */
public interface MyBannerListener {

	void OnReady(String msg);

	void OnShow(String msg, int bannerHeight);

	void OnFailed(String msg);

	void OnClose(String msg);

	void OnClick(String msg);
}
