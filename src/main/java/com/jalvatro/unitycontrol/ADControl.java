/*
 * Singleton that Unity drives: init keeps the receiving Unity object and adds a full-screen
 * FrameLayout on the UI thread, getUMOnlineData fills the parameter map, and each show call reads
 * a "kind|slot" parameter, builds the matching ad wrapper and loads it into that layout. Wrapper
 * listeners report back through UnitySendMessage and move the banner through ADSTATE. Ads can only
 * load after init has made the layout, and a show call does nothing until the online parameters
 * hold a known kind.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvatro.baidu.MyBDBanner;
import com.jalvatro.baidu.MyBDNative;
import com.jalvatro.baidu.MyBDNativeBanner;
import com.jalvatro.baidu.MyBDNativeSplash1;
import com.jalvatro.baidu.MyBDNativeSplash2;
import com.jalvatro.baidu.MyBDSplash;
import com.jalvatro.gdt.MyGDTBanner;
import com.jalvatro.gdt.MyGDTSplash;
import com.jalvatro.myadbase.MyBanner;
import com.jalvatro.myadbase.MyBannerListener;
import com.jalvatro.myadbase.MyNative;
import com.jalvatro.myadbase.MyNativeListener;
import com.jalvatro.myadbase.MySplash;
import com.jalvatro.myadbase.MySplashListener;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows the banner, splash and native ads that the online parameters choose, and reports their
 * events to the Unity object given to init.
 * <p>
 * Online parameters: "bd_appid" and "gdt_appid" (the app ids), "banner" and "splash" (each
 * "kind|slot id"; banner kinds bd, gdt, bdnative; splash kinds bd, gdt, bdnative1, bdnative2) and
 * "native_" + adtype (each "native type|slot id", the type as getNativeType answers it).
 */
public class ADControl
{
	/**
	 * NONE until the first load, LOADING once loadBanner has built a wrapper, then SHOW, FAILED or
	 * CLOSE as the wrapper's listener reports.
	 */
	public enum ADSTATE
	{
		NONE, LOADING, SHOW, FAILED, CLOSE
	}

	private static final ADControl single = new ADControl();

	private String unityADobject = "";
	private Activity activity;
	private FrameLayout adLayout;
	/**
	 * Both the refill in getUMOnlineData and each read through param lock this map.
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	private MyBanner banner;
	private ADSTATE bannerState = ADSTATE.NONE;
	private boolean bannerVisible = true;
	private boolean bannerMask = false;
	private int bannerTop = 0;
	/**
	 * Null means no explicit margins, so only bannerTop places the banner; these kept settings are
	 * applied when a banner reaches SHOW.
	 */
	private int[] bannerMargins;

	/**
	 * Set before the splash loads, so a second call does nothing even if the first splash failed.
	 */
	private boolean splashShown = false;
	private int splashTop = 0;

	private final Map<String, MyNative> natives = new HashMap<String, MyNative>();

	private ADControl()
	{
	}

	public static ADControl getInstance()
	{
		return single;
	}

	//初始化
	public void init(String unityADobject)
	{
		this.unityADobject = unityADobject;
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adLayout = new FrameLayout(activity);
				activity.addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	//获取在线参数
	public void getUMOnlineData()
	{
		new MyUMOnline().getData(UnityPlayer.currentActivity, new UmengOnlineConfigureListener()
		{
			@Override
			public void onDataReceived(JSONObject data)
			{
				synchronized (params)
				{
					// Cleared first so keys missing from the new data don't linger from an earlier
					// fetch.
					params.clear();
					for (Iterator<String> keys = data.keys(); keys.hasNext(); )
					{
						String key = keys.next();
						params.put(key, data.optString(key));
					}
				}
			}
		});
	}

	//网络banner: bd, gdt
	public void showBanner()
	{
		String kind = kind("banner");
		// Starts only from NONE and only for bd or gdt; a bdnative banner is started by
		// showBannerAuto instead.
		if (bannerState == ADSTATE.NONE && ("bd".equals(kind) || "gdt".equals(kind)))
		{
			loadBanner(kind);
		}
	}

	//自动轮播的原生banner: bdnative
	public void showBannerAuto()
	{
		if (bannerState == ADSTATE.NONE && "bdnative".equals(kind("banner")))
		{
			loadBanner("bdnative");
		}
	}

	//上一个banner失败或关闭后, 重新加载
	public void showBannerAuto2()
	{
		if (bannerState == ADSTATE.FAILED || bannerState == ADSTATE.CLOSE)
		{
			// Reloads with whatever banner kind is configured now; an unknown kind returns early
			// in loadBanner and leaves the state as it was.
			loadBanner(kind("banner"));
		}
	}

	//开屏, 每次启动一次
	public void showSplashAuto()
	{
		if (splashShown)
		{
			return;
		}
		String kind = kind("splash");
		MySplash splash;
		if ("bd".equals(kind))
		{
			splash = new MyBDSplash();
		} else if ("gdt".equals(kind))
		{
			splash = new MyGDTSplash();
		} else if ("bdnative1".equals(kind))
		{
			splash = new MyBDNativeSplash1();
		} else if ("bdnative2".equals(kind))
		{
			splash = new MyBDNativeSplash2();
		} else
		{
			return;
		}
		// Marked only after the kind is recognized, so a call made before the parameters arrive
		// can be retried.
		splashShown = true;
		splash.SetID(appId(kind), slot("splash"));
		splash.SetListener(new MySplashListener()
		{
			@Override
			public void OnShow(String msg)
			{
				send("onSplashShow", msg);
			}

			@Override
			public void OnFailed(String msg)
			{
				send("onSplashFailed", msg);
			}

			@Override
			public void OnClose(String msg)
			{
				send("onSplashClose", msg);
			}

			@Override
			public void OnClick(String msg)
			{
				send("onSplashClick", msg);
			}
		});
		splash.SetTop(splashTop);
		splash.Load(adLayout);
	}

	public void setBannerVisible(boolean enable)
	{
		bannerVisible = enable;
		// Outside SHOW the value is only kept; the post in OnShow applies it once a banner shows.
		if (bannerState == ADSTATE.SHOW)
		{
			banner.SetVisible(enable);
		}
	}

	public void setBannerMargins(int left, int top, int right, int bottom)
	{
		bannerMargins = new int[]{left, top, right, bottom};
		if (bannerState == ADSTATE.SHOW)
		{
			banner.SetMargins(left, top, right, bottom);
		}
	}

	public void setBannerTop(int top)
	{
		bannerTop = top;
		// Dropping the margins lets the top placement govern the next banner that shows.
		bannerMargins = null;
		if (bannerState == ADSTATE.SHOW)
		{
			banner.SetBannerTop(top);
			banner.SetMargins();
		}
	}

	public void setBannerMask(boolean isMask)
	{
		bannerMask = isMask;
		// Unlike visibility and margins, the mask goes to any existing banner whatever its state.
		if (banner != null)
		{
			banner.SetMask(isMask);
		}
	}

	public void setSplashTop(int top)
	{
		splashTop = top;
	}

	public void showNative(final String adtype)
	{
		String type = getNativeType(adtype);
		// Empty when "native_" + adtype is missing or has no '|'; for adtype "home" with no
		// parameter Unity gets onNativeFailed "home|no native ad for home".
		if (type.length() == 0)
		{
			send("onNativeFailed", adtype + "|no native ad for " + adtype);
			return;
		}
		// One native ad per adtype: an earlier one is destroyed before it is replaced in the map.
		MyNative old = natives.get(adtype);
		if (old != null)
		{
			old.destroy();
		}
		MyNative ad = new MyBDNative();
		natives.put(adtype, ad);
		// Always uses bd_appid, since appId("bd") doesn't start with "gdt".
		ad.SetID(appId("bd"), slot("native_" + adtype), adtype);
		ad.SetListener(new MyNativeListener()
		{
			@Override
			public void OnReady(String msg, String json, String nativeID, String adtype)
			{
				send("onNativeReady", json);
			}

			@Override
			public void OnFailed(String msg, String nativeID, String adtype)
			{
				// Prefixed with adtype so Unity can tell which request failed, matching the
				// message sent from showNative.
				send("onNativeFailed", adtype + "|" + msg);
			}
		});
		ad.Load(adLayout);
	}

	public void showReportNativeAd(String adtype, int index)
	{
		MyNative ad = natives.get(adtype);
		if (ad != null)
		{
			ad.showReport(index);
		}
	}

	public void clickReportNativeAd(String adtype, int index)
	{
		MyNative ad = natives.get(adtype);
		if (ad != null)
		{
			ad.clickReport(index);
		}
	}

	public void clickNativeAdWithPos(String adtype, int index, int x, int y)
	{
		MyNative ad = natives.get(adtype);
		if (ad != null)
		{
			ad.clickReportWithPos(index, x, y);
		}
	}

	public void clickNativeAdWithPos2(String adtype, int index, int p1x, int p1y, int p2x, int p2y)
	{
		MyNative ad = natives.get(adtype);
		if (ad != null)
		{
			ad.clickReportWithPos2(index, p1x, p1y, p2x, p2y);
		}
	}

	public String getNativeType(String adtype)
	{
		String type = kind("native_" + adtype);
		// For "native_home" = "big|123" this answers "big"; the null from kind becomes "".
		return type == null ? "" : type;
	}

	private void loadBanner(String kind)
	{
		if ("bd".equals(kind))
		{
			banner = new MyBDBanner();
		} else if ("gdt".equals(kind))
		{
			banner = new MyGDTBanner();
		} else if ("bdnative".equals(kind))
		{
			banner = new MyBDNativeBanner();
		} else
		{
			return;
		}
		bannerState = ADSTATE.LOADING;
		// Captured so the posted runnable can tell whether a later loadBanner has since replaced
		// the banner field.
		final MyBanner loading = banner;
		loading.SetID(appId(kind), slot("banner"));
		loading.SetListener(new MyBannerListener()
		{
			@Override
			public void OnReady(String msg)
			{
				send("onBannerReady", msg);
			}

			@Override
			public void OnShow(String msg, int bannerHeight)
			{
				bannerState = ADSTATE.SHOW;
				ADExtraControl.getInstance().setBannerState(bannerState, bannerHeight);
				send("onBannerShow", msg + "|" + bannerHeight);
				// after the wrapper has placed itself, the kept settings are applied
				adLayout.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Skips a superseded wrapper, or one that failed or closed before the post
						// ran.
						if (banner == loading && bannerState == ADSTATE.SHOW)
						{
							if (bannerMargins != null)
							{
								loading.SetMargins(bannerMargins[0], bannerMargins[1], bannerMargins[2], bannerMargins[3]);
							}
							loading.SetVisible(bannerVisible);
							loading.SetMask(bannerMask);
						}
					}
				});
			}

			@Override
			public void OnFailed(String msg)
			{
				bannerState = ADSTATE.FAILED;
				send("onBannerFailed", msg);
			}

			@Override
			public void OnClose(String msg)
			{
				bannerState = ADSTATE.CLOSE;
				send("onBannerClose", msg);
			}

			@Override
			public void OnClick(String msg)
			{
				send("onBannerClick", msg);
			}
		});
		// Top and mask are set before Load; margins and visibility wait until OnShow.
		loading.SetBannerTop(bannerTop);
		loading.SetMask(bannerMask);
		loading.Load(adLayout);
	}

	private void send(String method, String message)
	{
		UnityPlayer.UnitySendMessage(unityADobject, method, message);
	}

	private String param(String key)
	{
		synchronized (params)
		{
			return params.get(key);
		}
	}

	//"kind|slot" 的 kind
	private String kind(String key)
	{
		String value = param(key);
		// "bd|12345" gives "bd"; a value with no '|' gives null, which matches no kind in the
		// callers.
		return value == null || value.indexOf('|') < 0 ? null : value.substring(0, value.indexOf('|'));
	}

	//"kind|slot" 的 slot
	private String slot(String key)
	{
		String value = param(key);
		// Splits at the first '|' only, so "bd|12345" gives "12345" and "a|b|c" gives "b|c".
		return value == null || value.indexOf('|') < 0 ? null : value.substring(value.indexOf('|') + 1);
	}

	private String appId(String kind)
	{
		// Any kind starting with "gdt" uses gdt_appid; bd, bdnative, bdnative1 and bdnative2 use
		// bd_appid.
		return param(kind.startsWith("gdt") ? "gdt_appid" : "bd_appid");
	}
}
