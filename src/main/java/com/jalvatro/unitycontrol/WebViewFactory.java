package com.jalvatro.unitycontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;

/**
 * Builds the WebView that WebViewPlugin shows.
 */
public class WebViewFactory {

	/**
	 * A WebView with JavaScript on, whose client reports to gameObject and is what the error
	 * page's "Unity" object calls.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public static WebView Create(Activity activity, String gameObject, boolean isSendCallBack) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		UnityWebViewClient client = new UnityWebViewClient();
		client.setGameObject(gameObject, isSendCallBack);
		webView.setWebViewClient(client);
		webView.addJavascriptInterface(client, "Unity");
		return webView;
	}
}
