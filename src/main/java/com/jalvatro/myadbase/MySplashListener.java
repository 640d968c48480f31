package com.jalvatro.myadbase;

/**
 * Hears a splash's events; each message names the network and the event.
 */
public interface MySplashListener {

	void OnShow(String msg);

	void OnFailed(String msg);

	void OnClose(String msg);

	void OnClick(String msg);
}
