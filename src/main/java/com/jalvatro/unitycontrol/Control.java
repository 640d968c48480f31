/*
 * Bridges a Unity game to Android: most methods work on UnityPlayer.currentActivity, post view and
 * toast work to the UI thread with runOnUiThread, and answer through UnityPlayer.UnitySendMessage
 * when given a sender and function name. Ad requests are forwarded to the ADControl and
 * ADExtraControl singletons, location to MyLocation, download setup to DownloadControl, analytics
 * to the Umeng MobclickAgent and feedback to the Alibaba feedback API. InitAD hands one Unity
 * object name to ADControl, ADExtraControl and MyLocation. openWX reads the static appid, ghid and
 * path fields to launch a WeChat mini program, so they must be set before it is called.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.jalvatro.location.MyLocation;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Req;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Control
{
	/**
	 * Below Android 4.4 (KitKat) it only sends the callback and leaves the window flags unchanged,
	 * because the immersive sticky flag used in the full-screen branch exists only from that level
	 * on. On newer versions the flag change and the callback both run on the UI thread.
	 */
	public void toggleFullScreenOld(final boolean isFull, final String senderName, final String functionName)
	{
		final Activity activity = UnityPlayer.currentActivity;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			UnityPlayer.UnitySendMessage(senderName, functionName, "");
		} else
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(isFull)
					{
						//全屏显示(隐藏导航)
						int nVisib = View.SYSTEM_UI_FLAG_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						// Hides both the status and navigation bars and lays content out beneath
						// them; with IMMERSIVE_STICKY a swipe shows the bars only briefly before
						// they hide again. The callback goes out only after the flags are applied.
						activity.getWindow().getDecorView().setSystemUiVisibility(nVisib);
						UnityPlayer.UnitySendMessage(senderName, functionName, "");
					} else
					{
						//退出全屏(保持布局状态)
						int nVisib =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
						// Keeping only LAYOUT_STABLE clears the hide flags so both bars return,
						// while layout insets stay stable as they change.
						activity.getWindow().getDecorView().setSystemUiVisibility(nVisib);
						UnityPlayer.UnitySendMessage(senderName, functionName, "");
					}
				}
			});
		}
	}

	/**
	 * Unlike toggleFullScreenOld there is no version check, and full screen hides only the status
	 * bar, so the navigation bar stays visible. In both branches the callback is sent after the
	 * flags are set.
	 */
	public void toggleFullScreen(final boolean isFull, final String senderName, final String functionName)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isFull)
				{
					//全屏显示
					int nVisib = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_FULLSCREEN;
					activity.getWindow().getDecorView().setSystemUiVisibility(nVisib);
					UnityPlayer.UnitySendMessage(senderName, functionName, "");
				} else
				{
					//退出全屏(保持布局状态)
					int nVisib =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					activity.getWindow().getDecorView().setSystemUiVisibility(nVisib);
					UnityPlayer.UnitySendMessage(senderName, functionName, "");
				}
			}
		});
	}

	public void toast(final String message)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Built inside the UI-thread runnable because a Toast needs a thread with a
				// Looper.
				Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public void setSoftInputMode(String s)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// ADJUST_NOTHING means the soft keyboard is drawn over the window without resizing
				// or panning it.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			}
		});
	}

	public void openBrowser(final String url)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A VIEW intent with the parsed URI lets the system choose the app that handles
				// it, normally a browser for http addresses.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				activity.startActivity(intent);
			}
		});
	}

	public int getStatusBarHeight()
	{
		Activity activity = UnityPlayer.currentActivity;
		Rect frame = new Rect();
		// The top of the visible display frame is the space above the window's visible area, which
		// is the status bar height while that bar is shown.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		return statusBarHeight;
	}

	public void openUMengFeedback()
	{
		// Routes the Umeng-named entry point to the Alibaba feedback screen.
		openAliFeedback();
	}

	public void openAliFeedback(){
		FeedbackAPI.openFeedbackActivity();
	}

	public void setUMengFeedback()
	{
	}

	public String getUMengChannel()
	{
		String msg = "";

		Activity activity = UnityPlayer.currentActivity;
		try
		{
			PackageManager pm = activity.getPackageManager();

			// GET_META_DATA is needed for ai.metaData to be filled. The channel comes from the
			// manifest's UMENG_CHANNEL meta-data, and if the package lookup fails the method
			// returns the initial empty string.
			ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			msg = ai.metaData.getString("UMENG_CHANNEL");

			Log.i("unity", msg);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Repeats the channel lookup of getUMengChannel, then opens the address in the ConstantValues
	 * field whose name equals the channel. A channel matching none of those names opens nothing.
	 */
	public void getComment()
	{
		String msg = "";
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			PackageManager pm = activity.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			msg = ai.metaData.getString("UMENG_CHANNEL");

			Log.i("unity", msg);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (msg.equals("wandoujia"))
		{
			openBrowser(ConstantValues.wandoujia);
		} else if (msg.equals("huawei"))
		{
			openBrowser(ConstantValues.huawei);
		} else if (msg.equals("baidu"))
		{
			openBrowser(ConstantValues.baidu);
		} else if (msg.equals("tencent"))
		{
			openBrowser(ConstantValues.tencent);
		} else if (msg.equals("xiaomi"))
		{
			openBrowser(ConstantValues.xiaomi);
		} else if (msg.equals("oppo"))
		{
			openBrowser(ConstantValues.oppo);
		} else if (msg.equals("qihu360"))
		{
			openBrowser(ConstantValues.qihu360);
		} else if (msg.equals("vivo"))
		{
			openBrowser(ConstantValues.vivo);
		} else if (msg.equals("ali"))
		{
			openBrowser(ConstantValues.ali);
		}
	}


	/**
	 * 获取App的版本号
	 */
	public String getAppVersion()
	{

		// Returned unchanged when the package lookup fails; otherwise replaced by the manifest
		// versionName.
		String msg = "1.0.0";

		Activity activity = UnityPlayer.currentActivity;
		PackageManager packageManager = activity.getPackageManager();
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			msg = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Returns real screen width, height and status bar height joined by '|'. getRealSize includes
	 * areas such as the navigation bar, so a 1080x2340 panel with a 63-pixel status bar gives
	 * "1080|2340|63".
	 */
	public String setDevice(String s)
	{
		Activity activity = UnityPlayer.currentActivity;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point outPoint = new Point();
		display.getRealSize(outPoint);

		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		int realy = outPoint.y;
		int realx = outPoint.x;

		//参数为 x|y|状态栏
		return realx + "|" + realy + "|" + statusBarHeight;
	}

	/**
	 * Reports the activity's pause or resume to MobclickAgent so Umeng can time sessions; true
	 * means paused.
	 */
	public void sendUMengMobclick(boolean paused)
	{
		Activity activity = UnityPlayer.currentActivity;
		if (paused)
		{
			MobclickAgent.onPause(activity);
		} else {
			MobclickAgent.onResume(activity);
		}
	}

	public void sendUMengClick(String eventid, String label)
	{
		Activity activity = UnityPlayer.currentActivity;
		// Records a custom analytics event with eventid and a single label value.
		MobclickAgent.onEvent(activity, eventid, label);
	}

	public void getUMengOnline()
	{
		// Starts DownloadControl, which launches DownloadService, then asks ADControl for its
		// online data.
		DownloadControl.getInstance().init();
		ADControl.getInstance().getUMOnlineData();
	}

	/**
	 * Executes each non-empty line of the asset v1_v2.sql as one SQL statement against the
	 * database file at dbdir, creating the file if absent, so each statement must fit on one line.
	 * There is no transaction: when a line fails, the lines before it stay applied and the method
	 * logs and returns.
	 */
	public void updateV1db(String dbdir){
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			final InputStream inputStream = activity.getAssets().open("v1_v2.sql");
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbdir, null);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String s;
			while ((s = reader.readLine()) != null)
			{
				if (!TextUtils.isEmpty(s)){
					database.execSQL(s);
				}
			}
			reader.close();
			inputStream.close();
			database.close();
		} catch (SQLException e){
			Log.i("unity", "update v2 fail " + e.getMessage());
			return;
		} catch (IOException e){
			Log.i("unity", "update v2 fail " + e.getMessage());
			return;
		}
		Log.i("unity", "update v2 done");
	}

	public void setUMengShare()
	{
	}

	public void sendShare(String sharename, String shareText, String shareTitle, String shareWebUrl, final String shareImagePath)
	{
	}

	public void InitAD(String objName)
	{
		// Gives the same Unity object name to ADControl, ADExtraControl and MyLocation.
		ADControl.getInstance().init(objName);
		ADExtraControl.getInstance().init(objName);
		MyLocation.getInstance().setUnityName(objName);
	}

	public void ShowSplashAD(String s)
	{
	}

	public void ShowBanner()
	{
		// Triggers four ADControl display calls in this order: the banner, the two automatic
		// banner routines and the automatic splash.
		ADControl.getInstance().showBanner();
		ADControl.getInstance().showBannerAuto();
		ADControl.getInstance().showBannerAuto2();
		ADControl.getInstance().showSplashAuto();

	}

	public void SetBannerVisible(boolean enable)
	{
		ADControl.getInstance().setBannerVisible(enable);
	}

	public void SetBannerMargins(int left, int top,int right, int bottom)
	{
		ADControl.getInstance().setBannerMargins(left, top, right, bottom);
	}

	public void SetBannerTop(int top)
	{
		ADControl.getInstance().setBannerTop(top);
	}

	public void SetBannerMask(String name)
	{
		// Only the exact, case-sensitive string "True" turns the mask on; any other text,
		// including "true", turns it off.
		if(name.equals("True"))
		{
			ADControl.getInstance().setBannerMask(true);
		}else
		{
			ADControl.getInstance().setBannerMask(false);
		}

	}

	public void SetSplashTop(int y)
	{
		ADControl.getInstance().setSplashTop(y);
	}

	/**
	 * The Bottom methods go to ADExtraControl rather than ADControl.
	 */
	public void ShowBannerBottom()
	{
		ADExtraControl.getInstance().showBanner();
	}

	public void SetBannerBottom(int _margin)
	{
		ADExtraControl.getInstance().setBannerBottom(_margin);
	}

	public void DestroyBannerBottom()
	{
		ADExtraControl.getInstance().destroyBannerBottom();
	}

	public void ShowNative(String adtype)
	{
		ADControl.getInstance().showNative(adtype);
	}


	/**
	 * Click and display reports identify the native ad by its type and index.
	 */
	public void ClickNativeAd(String adtype, int index)
	{
		ADControl.getInstance().clickReportNativeAd(adtype, index);
	}

	public void ShowNativeAd(String adtype, int index)
	{
		ADControl.getInstance().showReportNativeAd(adtype, index);
	}

	/**
	 * Decodes apkPath directly as an image file with 32-bit ARGB pixels and marks the result as
	 * having alpha. inPurgeable and inInputShareable are ignored on Android 5.0 and later.
	 */
	public Bitmap getApkIcon2(String apkPath)
	{
		Options opts = new Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		Bitmap iconBitmap = BitmapFactory.decodeFile(apkPath,opts);
		iconBitmap.setHasAlpha(true);
		return iconBitmap;
	}


	/**
	 * Loads shareIcon.png from the given context's assets with the same options as getApkIcon2. On
	 * an IOException the stack trace is printed and null is returned.
	 */
	public Bitmap getApkIcon(Context context)
	{

		AssetManager am = context.getAssets();//获得该应用程序的AssetManager
		Bitmap iconBitmap = null;
		try
		{
			Options opts = new Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			InputStream icon = am.open("shareIcon.png");
			iconBitmap = BitmapFactory.decodeStream(icon,null,opts);
			icon.close();
			iconBitmap.setHasAlpha(true);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return iconBitmap;
	}

	public void getLocationCity()
	{
		// Starts a location lookup through MyLocation; no result is returned here.
		MyLocation.getInstance().onGetLocation();
	}

	public String getNativeType(String adtype)
	{
		return ADControl.getInstance().getNativeType(adtype);
	}

	public void ClickNativeAdWithPos(String adtype, int index, int x, int y)
	{
		ADControl.getInstance().clickNativeAdWithPos(adtype, index, x, y);
	}

	public void ClickNativeAdWithPos2(String adtype, int index, int worldx, int worldy,int screenx, int screeny)
	{
		ADControl.getInstance().clickNativeAdWithPos2(adtype, index, worldx, worldy, screenx, screeny);
	}

	/**
	 * Created once from appid on the first openWX call and then reused, so changing appid later
	 * does not affect the existing instance.
	 */
	private static IWXAPI iwxapi;

	public static String appid = "";
	public static String ghid = "";
	public static String path = "";
	public void openWX()
	{
		Activity activity = UnityPlayer.currentActivity;
		if(iwxapi==null) {
			iwxapi = WXAPIFactory.createWXAPI(activity, appid);
		}
		Req req = new Req();
		// ghid is sent as the mini program's userName and path as the page path to open.
		req.userName = ghid;
		req.path = path;
		req.miniprogramType = 0;
		iwxapi.sendReq(req);
	}
}
