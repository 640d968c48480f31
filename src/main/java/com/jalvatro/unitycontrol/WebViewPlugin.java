/*
 * Lets Unity script show and drive an Android WebView laid over the game activity. Init must run
 * first: it builds the view through WebViewFactory and adds it to one FrameLayout shared by every
 * instance. The methods other than IsCanBack post their work to the activity's UI thread and act
 * on the view created there. IsCanBack blocks the caller until the UI thread answers. Move and the
 * two-argument GoBack report results to Unity through UnitySendMessage.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WebViewPlugin {
	private WebView mWebView;
	/**
	 * Static, so every plugin instance adds its WebView to the same overlay, which is attached to
	 * the content view only while it is still null.
	 */
	private static FrameLayout layout = null;
	private int ScreenWidth = 0;

    public void Init(final String gameObject) {
    	WindowManager wm = UnityPlayer.currentActivity.getWindowManager();
    	// Read on the calling thread and used by SetMove to measure positions from the screen
    	// centre.
    	ScreenWidth = wm.getDefaultDisplay().getWidth();
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    	        mWebView = WebViewFactory.Create(a, gameObject, false);
    	        if(layout == null) {
    	        	layout = new FrameLayout(a);
    	        	a.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	        	layout.setFocusable(true);
    	        	layout.setFocusableInTouchMode(true);
    	        }
    	        layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
			}
		});
    }

    public void Destroy() {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if(mWebView != null) {
		        	layout.removeView(mWebView);
		        	mWebView.destroy();
		        	mWebView = null;
		        }
			}
		});
    }
    
    public void LoadURL(final String url) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    public void SetMargins(final int left, final int top, final int right, final int bottom) {
    	// The margins inset the full-screen view; the params are built on the caller's thread and
    	// applied on the UI thread.
    	final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
    	params.setMargins(left, top, right, bottom);

        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mWebView.setLayoutParams(params);
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    	        if (visibility) {
    	        	mWebView.setVisibility(WebView.VISIBLE);
    	        	layout.requestFocus();
    	        	mWebView.requestFocus();
    	        } else {
    	        	mWebView.setVisibility(WebView.GONE);
    	        }
            }
        });
    }

	/**
	 * Offset captured by a synchronizing SetMove call and subtracted from later moves.
	 */
	private int SynAdd = 0;
    public void SetMove(final int position, final boolean isSyn) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example with ScreenWidth 1080: a sync call at 700 stores SynAdd 160 and resets
				// translation to 0; a later call at 900 shifts the view by 900 - 540 - 160 = 200
				// px.
				if(isSyn){
					SynAdd =  position - ScreenWidth/2;
					mWebView.setTranslationX(0);
				}
				else {
					mWebView.setTranslationX(position - ScreenWidth/2 - SynAdd);
				}
			}
		});
    }

    public void Move(final int FromX, final int ToX, final int FromY, final int ToY, final int time, final String senderName, final String functionName) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TranslateAnimation transAnim = new TranslateAnimation(FromX, ToX, FromY, ToY);
				transAnim.setDuration(time);
				transAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The end callback decides the view's fate by functionName: onMoveInDone
						// only notifies, onMoveOutDone notifies, pauses and detaches the view, and
						// any other name detaches it silently; once detached, mWebView is null
						// until Init runs again.
						mWebView.clearAnimation();
						
						if(functionName.equals("onMoveInDone")){
							UnityPlayer.UnitySendMessage(senderName, functionName, "");
						}
						else if (functionName.equals("onMoveOutDone")){
							UnityPlayer.UnitySendMessage(senderName, functionName, "");
							if(mWebView != null) {
								mWebView.onPause();
					        	layout.removeView(mWebView);
					        	mWebView = null;
					        }
						}
						else{
							if(mWebView != null) {
					        	layout.removeView(mWebView);
					        	mWebView = null;
					        }
						}
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				mWebView.startAnimation(transAnim);
			}
		});
    }
    
    //is can back
    public boolean IsCanBack() {
		// The callable runs on the UI thread, where the WebView is queried; the calling thread
		// spins on isDone, then reads the result and returns false if the task threw.
		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				boolean isCanBack = mWebView.canGoBack();  
				return isCanBack;
			}
		});
		
		final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(futureTask);
        boolean canBack = false;
        // 等待UI线程执行完成
        while (!futureTask.isDone()) {
        }
        try {
        	canBack = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canBack;
    }

    //back
    public void GoBack() {
    	final Activity a = UnityPlayer.currentActivity;
    	a.runOnUiThread(new Runnable() {
			@Override
    		public void run() {
				mWebView.goBack();
    		}
		});
    }

	public void GoBack(final String senderName, final String functionName) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Steps back one history entry at a time starting at -1, skipping the bundled
				// error page and entries equal to the current URL; the first other entry sends
				// "true" and navigates there by that offset.
				WebBackForwardList history = mWebView.copyBackForwardList();
				String url = null;
				int count = -1;
				String currentUrl = mWebView.getUrl();
				while (mWebView.canGoBackOrForward(count)) {
					int index = history.getCurrentIndex();
					url = history.getItemAtIndex(index + count).getUrl();
					if (!url.equals("file:///android_asset/webview/webviewError.html")) {
						if (!currentUrl.equals(url)) {
							// A appropriate or exist url has been found.
							UnityPlayer.UnitySendMessage(senderName, functionName, "true");
							mWebView.goBackOrForward(count);
							break;
						}
					}
					url = null;
					count--;
				}
				// No suitable entry was found, so the caller is told "false".
				if (url == null) {
					UnityPlayer.UnitySendMessage(senderName, functionName, "false");
				}
				// A separate "false" is sent when the history has exactly two entries and the
				// current page is the error page.
				if (history.getSize() == 2 && currentUrl.equals("file:///android_asset/webview/webviewError.html")) {
					UnityPlayer.UnitySendMessage(senderName, functionName, "false");
				}
			}
		});
	}

    //EditText点击退格键
    public void DispatchKeyEvent(int keyCode){
    	// Only code 8 is handled; it is replayed on the WebView as a KEYCODE_DEL key-down event.
    	if(keyCode == 8){
			final int _keyCode = KeyEvent.KEYCODE_DEL;
			final Activity a = UnityPlayer.currentActivity;
	        a.runOnUiThread(new Runnable() {
        		@Override
				public void run() {
        			KeyEvent _event = new KeyEvent(KeyEvent.ACTION_DOWN, _keyCode);  
	        		mWebView.dispatchKeyEvent(_event);
				}
			});
    	}
    }
}
