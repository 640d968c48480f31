/*
 * WebChromeClient that forwards page load progress to a Unity object, but only after setGameObject
 * has turned callbacks on.
 */
package com.jalvatro.topicview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class UnityWebChromeClient extends WebChromeClient
{
    private String mGameObject;
    private boolean mSendCallBack = false;

    public void setGameObject(String gameObject, boolean isSendCallBack)
    {
    	mGameObject = gameObject;
    	mSendCallBack = isSendCallBack;
    }
 
    @Override
    public void onProgressChanged (WebView view, int newProgress)
    {
    	if (mSendCallBack) {
    		// Progress is sent as a decimal string because UnitySendMessage carries only strings.
    		// The base handler runs whether or not a message is sent.
    		UnityPlayer.UnitySendMessage(mGameObject, "onProgressChange", newProgress + "");
    	}
    	
        super.onProgressChanged(view, newProgress);
    }
}
