/*
 * Forwards WebView page events to a Unity game object by name and recovers from load errors.
 * setGameObject picks the target and whether messages are sent at all. onReceivedError remembers
 * the failing URL and view and shows a bundled error page. The JavaScript-callable reflesh later
 * reloads that remembered URL.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/**
 * webview监听器
 */
public class UnityWebViewClient extends WebViewClient {
    private String mGameObject;
    private boolean mSendCallBack;
    /**
     * Last failing URL; empty until onReceivedError runs, and it is what reflesh reports and
     * reloads.
     */
    private String currentUrl = "";
    // 存储webView
    private WebView saveWebView;

    public void setGameObject(String gameObject, boolean isSendCallBack) {
        this.mGameObject = gameObject;
        this.mSendCallBack = isSendCallBack;
    }

    // start load
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mSendCallBack) UnityPlayer.UnitySendMessage(mGameObject, "onLoadStartUnity", url);
    }

    // finish load
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mSendCallBack) UnityPlayer.UnitySendMessage(mGameObject, "onLoadFinishUnity", url);
    }

    // error load
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        saveWebView = view;
        saveWebView.loadUrl("");
        currentUrl = failingUrl;
        saveWebView.loadUrl("file:///android_asset/webview/webviewError.html");
        if (mSendCallBack) UnityPlayer.UnitySendMessage(mGameObject, "onLoadFailUnity", failingUrl);
    }

    // error https
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel(); // 拒绝无效的证书
    }

    // js call, reflesh webview
    @JavascriptInterface
    public void reflesh() {
        if (mSendCallBack) UnityPlayer.UnitySendMessage(mGameObject, "onRefleshUnity", currentUrl);

        // JavaScript interface methods are called off the UI thread, so the reload is posted to
        // the Unity activity's UI thread; it does nothing until an error has stored a view.
        Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(saveWebView != null)
                    saveWebView.loadUrl(currentUrl);
            }
        });
    }
}
