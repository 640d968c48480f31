/*
 * WebViewClient that reports page start, finish and failure to a Unity object, each only after
 * setGameObject has turned callbacks on. On a load error it swaps in a bundled error page and
 * remembers the failing URL, which reflesh later sends back to Unity.
 */
package com.jalvatro.topicview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class UnityWebViewClient extends WebViewClient
{		
    private boolean mSendCallBack = false;
	private String mGameObject;
	private String currentUrl = "";
	
    public void setGameObject(String gameObject, boolean isSendCallBack)
    {
    	mGameObject = gameObject;
    	mSendCallBack = isSendCallBack;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
    	if (mSendCallBack) {
    		UnityPlayer.UnitySendMessage(mGameObject, "onLoadStartUnity", url);
    	}
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	if (mSendCallBack) {
    		UnityPlayer.UnitySendMessage(mGameObject, "onLoadFinishUnity", url);
    	}
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
       //先清掉当前页面，再加载本地错误页
       view.loadUrl("");
       // Kept so that reflesh can name the page that failed; it stays empty until the first error.
       currentUrl = failingUrl;
       view.loadUrl("file:///android_asset/webview/webviewError.html");
       if (mSendCallBack) {
	      UnityPlayer.UnitySendMessage(mGameObject, "onLoadFailUnity", failingUrl);
		}
    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Cancelling aborts any load that has a certificate error instead of proceeding with it.
        handler.cancel() ;
    }
    
    /**
     * The annotation makes this method callable from page JavaScript once the object is registered
     * as a JavaScript interface.
     */
    @JavascriptInterface
    public void reflesh() {
    	if (mSendCallBack) {
    		UnityPlayer.UnitySendMessage(mGameObject, "onRefleshUnity", currentUrl);
    	}
    }
    
}
