/*
 * Lets Unity show and drive a WebView laid over the current activity. Every view operation is
 * posted to the UI thread with runOnUiThread, so most calls return before the work happens. All
 * instances share one static FrameLayout added to the activity once, while each instance owns the
 * WebView created in its Init. Init must come first. After Destroy or a finished move-out
 * animation, mWebView is null and the other operations throw.
 */
package com.jalvatro.topicview;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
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

	private static FrameLayout layout = null;
	private int ScreenWidth = 0;
	private int SynAdd = 0;

	public void Init(final String gameObject) {

		WindowManager wm = UnityPlayer.currentActivity.getWindowManager();
		// Measured once in Init. SetMove uses half of it as the centre reference.
		ScreenWidth = wm.getDefaultDisplay().getWidth();

		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second Init adds another WebView to the layout, and this instance then
				// controls only the newest one.
				mWebView = WebViewFactory.Create(a, gameObject, true);

				if (layout == null) {

					layout = new FrameLayout(a);
					a.addContentView(layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}

				layout.addView(mWebView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT, 0));

			}
		});
	}

	public void Destroy() {

		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mWebView != null) {
					// Only the WebView is removed; the shared layout stays attached to the
					// activity. The null check makes repeated calls harmless.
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

	public void SetMargins(int left, int top, int right, int bottom) {
		// These params replace the WebView's current ones wholesale. They are built on the
		// caller's thread and applied on the UI thread.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 0);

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
					mWebView.setVisibility(View.VISIBLE);

					layout.requestFocus();
					mWebView.requestFocus();

				} else {
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void SetMove(final int x, final boolean isSyn) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSyn) {
					// Example: with ScreenWidth 1080, a sync at x=600 stores SynAdd 60 and resets
					// the shift. A later x=700 then translates by 700-540-60=100, which is
					// relative to the synced position.
					SynAdd = x - ScreenWidth / 2;
					mWebView.setTranslationX(0);
				} else {
					mWebView.setTranslationX(x - ScreenWidth / 2 - SynAdd);
				}
			}
		});

	}

	public void Move(final int FromX, final int ToX, final int FromY,
			final int ToY, final int time, final String senderName,
			final String functionName) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// 从x1，y1位置移动到x2，y2位置
				TranslateAnimation transAnim = new TranslateAnimation(FromX,
						ToX, FromY, ToY);
				// The four values are pixel offsets from the view's own position, animated over
				// time milliseconds.
				transAnim.setDuration(time);
				transAnim
						.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								if (mWebView != null) mWebView.clearAnimation();

								// functionName picks the ending. onMoveInDone only notifies, and
								// onMoveOutDone notifies, pauses and detaches the WebView. Any
								// other name detaches it without notifying. Detaching sets
								// mWebView to null without calling destroy.
								if (functionName.equals("onMoveInDone")) {
									UnityPlayer.UnitySendMessage(senderName,
											functionName, "");
								} else if (functionName.equals("onMoveOutDone")) {
									UnityPlayer.UnitySendMessage(senderName,
											functionName, "");
									if (mWebView != null) {

										mWebView.onPause();
										layout.removeView(mWebView);
										mWebView = null;
									}
								} else {
									if (mWebView != null) {
										layout.removeView(mWebView);
										mWebView = null;
									}
								}
							}

							public void onAnimationRepeat(Animation animation) {
							}
						});
				mWebView.startAnimation(transAnim);
			}
		});

	}

	public boolean IsCanBack() {
		
		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>(){
			 @Override
             public Boolean call() throws Exception {
				 boolean isCanBack = mWebView.canGoBack();
				 return isCanBack;
			 }   	
		 }); 
		
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(futureTask);
		
		// Busy-waits until the UI thread has run the task. When called on the UI thread,
		// runOnUiThread runs the task at once, so the loop exits immediately.
		while(!futureTask.isDone()){}
		
		try {
			boolean isCanBack = futureTask.get();	
			return isCanBack;
		} catch (Exception e) {
		     e.printStackTrace();
		}
		
		// Reached only when the task threw, for example because mWebView was null.
		return false;
	}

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
				// Walks back one step at a time, skipping entries that are the bundled error page
				// or equal the current URL, and jumps to the first other entry. Example: with
				// history [A, error, B] at index 2, step -1 is the error page and is skipped. Step
				// -2 is A, so "true" is sent and the view goes back two entries.
				int steps = -1;
				WebBackForwardList history = mWebView.copyBackForwardList();
				String backUrl = null;
				String currentUrl = mWebView.getUrl();
				while (mWebView.canGoBackOrForward(steps)) {
					int currentIndex = history.getCurrentIndex();
					String lastUrl = history.getItemAtIndex(currentIndex + steps).getUrl();
					if(lastUrl.equals("file:///android_asset/webview/webviewError.html") || currentUrl.equals(lastUrl)) {
						--steps;
						continue;
					} 
					
					UnityPlayer.UnitySendMessage(senderName, functionName, "true");
					mWebView.goBackOrForward(steps);
					backUrl = lastUrl;
					
					break;	
				}

				// Unity receives "false" when no history entry qualified.
				if(backUrl == null) {
					UnityPlayer.UnitySendMessage(senderName, functionName, "false");
				}
				
				//新闻整体网页加载有钱，点击进入到新闻详情无网络错误页面，返回事件要做处理
				if(history.getSize() == 2 && currentUrl.equals("file:///android_asset/webview/webviewError.html")) {
					// With a two-entry history ending on the error page, "false" is sent even if
					// the loop already sent "true" and went back, so Unity receives both.
					UnityPlayer.UnitySendMessage(senderName, functionName, "false");
				}
			}
		});
	}

	public void DispatchKeyEvent(int keyCode) {
		
		final int _keyCode;
		// Only code 8 is forwarded, as 0x43 (KeyEvent.KEYCODE_DEL), and only as a key-down event.
		// Any other code is ignored.
		if (keyCode == 8) {
			_keyCode = 0x43;

			final Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					KeyEvent _event = new KeyEvent(KeyEvent.ACTION_DOWN,
							_keyCode);
					mWebView.dispatchKeyEvent(_event);
				}
			});

		}
	}
}
