/*
 * Drives the ad singleton ADControl through the Control facade inside a Robolectric game activity,
 * and checks the messages it sends to UnityPlayer and the views it leaves under the content view.
 * Before each test the singleton's instance fields are reset from a freshly built ADControl, the
 * activity is rebuilt, the message list is emptied and a loopback HTTP server is started that
 * answers every path with the bundled PNG, so image downloads have real bytes. online() feeds
 * parameters through a temp file before InitAD and getUMengOnline, and waitFor then polls for an
 * expected message while running posted main-thread work. Other tests load MyBanner subclasses
 * directly through load() and close them through the network view's private listener.
 */
package com.jalvatro.unitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.jalvatro.baidu.MyBDBanner;
import com.jalvatro.baidu.MyExtraBDBanner;
import com.jalvatro.gdt.MyExtraGDTBanner;
import com.jalvatro.gdt.MyGDTBanner;
import com.jalvatro.myadbase.MyBanner;
import com.jalvatro.myadbase.MyBannerListener;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.unity3d.player.UnityPlayer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADControlTest {

    private MyUMShareActivity activity;
    /**
     * JUnit builds a new test object for every test, so each test gets its own Control while
     * sharing the one ADControl singleton.
     */
    private final Control control = new Control();
    /**
     * Bound to port 0 so the system picks a free port; image() reads the chosen port back from the
     * server.
     */
    private HttpServer images;

    @Before
    public void startGame() throws Exception {
        // the singleton starts each test as a new game would have it
        Constructor<ADControl> constructor = ADControl.class.getDeclaredConstructor();
        // setAccessible lets the test call the constructor however it is declared, and fresh then
        // holds the field defaults a newly started game would have.
        constructor.setAccessible(true);
        ADControl fresh = constructor.newInstance();
        // Only instance fields are copied, onto the same object getInstance returns, so anything
        // already holding the singleton sees the reset state and nothing from an earlier test's
        // banners carries over.
        for (Field field : ADControl.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ADControl.getInstance(), field.get(fresh));
            }
        }
        // setup() takes the activity through create, start and resume, so it is the running game
        // screen that the ad code attaches its views to.
        activity = Robolectric.buildActivity(MyUMShareActivity.class).setup().get();
        // messages is a static list shared by all tests, so it is emptied here and assertions such
        // as get(1) count from this test's first message.
        UnityPlayer.messages.clear();
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        final byte[] png = Files.readAllBytes(new File("src/main/assets/shareIcon.png").toPath());
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same image with its exact length, so the name in image() only makes
        // URLs differ.
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            OutputStream out = exchange.getResponseBody();
            out.write(png);
            out.close();
        });
        images.start();
    }

    @After
    public void stopImages() {
        // A delay of 0 stops the server at once; the next test binds a new port.
        images.stop(0);
    }

    private String image(String name) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/" + name;
    }

    /** The game starts its ads with these online parameters. */
    private void online(String json) throws Exception {
        File file = File.createTempFile("online", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(OnlineConfigAgent.FILE_PROPERTY, file.getPath());
        control.InitAD("ads");
        control.getUMengOnline();
    }

    private void waitFor(String message) throws InterruptedException {
        // Up to 200 rounds of about 50 ms, roughly ten seconds, idling the main looper each time
        // so work posted there by other threads can run.
        for (int i = 0; i < 200 && !UnityPlayer.messages.contains(message); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The failure message lists everything received, which shows which callback came instead.
        assertTrue(message + " not in " + UnityPlayer.messages, UnityPlayer.messages.contains(message));
    }

    private FrameLayout adLayout() {
        // The ad container is taken to be the content view's most recently added child; the cast
        // fails if it is not a FrameLayout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void baiduBannerShowsAndFollowsItsSettings() throws Exception {
        online("{\"bd_appid\":\"bd1\",\"banner\":\"bd|b100\"}");
        control.ShowBanner();
        waitFor("ads.onBannerReady(BDBanner:OnReady)");
        // The show message follows the ready message and ends with the banner height after the
        // bar.
        assertTrue(UnityPlayer.messages.get(1).startsWith("ads.onBannerShow(BDBanner:OnShow|"));
        AdView banner = find(adLayout(), AdView.class);
        assertNotNull(banner);

        control.SetBannerMargins(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        // SetBannerMargins takes left, top, right and bottom in that order.
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        control.SetBannerVisible(false);
        assertEquals(View.GONE, banner.getVisibility());
        control.SetBannerMask("True");
        // The mask is the AdView's first child, and SetBannerMask("True") gives it a ColorDrawable
        // background with alpha 200.
        RelativeLayout mask = (RelativeLayout) banner.getChildAt(0);
        assertEquals(200, ((ColorDrawable) mask.getBackground()).getAlpha());
        // A second ShowBanner must not add another banner, so the container keeps a single child.
        control.ShowBanner();
        assertEquals(1, adLayout().getChildCount());
    }

    @Test
    public void gdtBannerTakesItsTopAndVisibility() throws Exception {
        online("{\"gdt_appid\":\"g1\",\"banner\":\"gdt|g100\"}");
        // Visibility is set before the banner exists and must still apply once it is ready.
        control.SetBannerVisible(false);
        control.ShowBanner();
        waitFor("ads.onBannerReady(GDTBanner:OnReady)");
        BannerView banner = find(adLayout(), BannerView.class);
        // Idles first so a visibility change posted to the main thread runs before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
        // SetBannerTop changes only the top margin of the shown banner.
        control.SetBannerTop(50);
        assertEquals(50, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).topMargin);
    }

    /** Keeps what a banner reports, as ADControl's listener does. */
    private static class Reports implements MyBannerListener {
        /**
         * Records each report as ADControl's messages phrase it, with OnShow as "msg|height", so
         * tests compare the same strings.
         */
        final List<String> seen = new ArrayList<String>();
        public void OnReady(String msg) { seen.add(msg); }
        public void OnShow(String msg, int bannerHeight) { seen.add(msg + "|" + bannerHeight); }
        public void OnFailed(String msg) { seen.add(msg); }
        public void OnClose(String msg) { seen.add(msg); }
        public void OnClick(String msg) { seen.add(msg); }
    }

    /**
     * Adds a new FrameLayout as the last content child, so adLayout() returns it, then waits up to
     * 100 rounds of 10 ms for two reports, ready and show.
     */
    private Reports load(MyBanner banner) throws InterruptedException {
        FrameLayout layout = new FrameLayout(activity);
        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Reports reports = new Reports();
        banner.SetListener(reports);
        banner.SetID("app", "slot");
        banner.Load(layout);
        for (int i = 0; i < 100 && reports.seen.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return reports;
    }

    /** The ad network's own listener, through which it closes its banner. */
    private static Object network(View ad) throws Exception {
        // getDeclaredField looks only at the view's own class, so a listener field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = ad.getClass().getDeclaredField("listener");
        field.setAccessible(true);
        return field.get(ad);
    }

    @Test
    public void baiduBannersReportTheirOwnHeightAndOutliveTheirClose() throws Exception {
        // Both Baidu banner classes report under the same "BDBanner" prefix.
        for (MyBanner banner : new MyBanner[]{new MyBDBanner(), new MyExtraBDBanner()}) {
            Reports reports = load(banner);
            AdView ad = find(adLayout(), AdView.class);
            // The reported height is the AdView's minimum height, for example "BDBanner:OnShow|50"
            // for a minimum height of 50.
            assertEquals("BDBanner:OnShow|" + ad.getMinimumHeight(), reports.seen.get(1));
            ((AdViewListener) network(ad)).onAdClose(new JSONObject());
            // After the network closes the banner, hiding it and setting margins must not throw;
            // the test fails on any exception.
            banner.SetVisible(false);
            banner.SetMargins();
            banner.SetMargins(1, 2, 3, 4);
            // The close report comes third, after ready and show.
            assertEquals("BDBanner:OnClose", reports.seen.get(2));
        }
    }

    @Test
    public void gdtBannersOutliveTheirClose() throws Exception {
        MyGDTBanner banner = new MyGDTBanner();
        load(banner);
        ((AbstractBannerADListener) network(find(adLayout(), BannerView.class))).onADClosed();
        // As with the Baidu banners, these calls after onADClosed must complete without throwing.
        banner.SetVisible(false);
        banner.SetMargins();
        banner.SetMargins(1, 2, 3, 4);
        // the extra banner loads nothing, and hiding it tears nothing down
        new MyExtraGDTBanner().SetVisible(false);
        new MyExtraGDTBanner().SetMargins();
    }

    @Test
    public void nativeSplashShowsDownloadedImagesThenCloses() throws Exception {
        // Registers one native response under slot "s1", with its picture and icon served by the
        // local image server.
        BaiduNative.setAds("s1", Collections.singletonList(new NativeResponse("splash", image("splash.png"), image("icon.png"), "https://ad.example/")));
        online("{\"bd_appid\":\"bd1\",\"splash\":\"bdnative1|s1\"}");
        // Only a splash parameter is set here, and ShowBanner still leads to the native splash
        // being shown.
        control.ShowBanner();
        waitFor("ads.onSplashShow(BDNativeSplash1:OnShow)");
        // The first RelativeLayout found under the content view holds the close control as its
        // first child.
        RelativeLayout closeBox = find(activity.findViewById(android.R.id.content), RelativeLayout.class);
        closeBox.getChildAt(0).performClick();
        waitFor("ads.onSplashClose(BDNativeSplash1:OnClose)");
        // After closing, no RelativeLayout is left anywhere under the content view.
        assertEquals(null, find(activity.findViewById(android.R.id.content), RelativeLayout.class));
    }

    @Test
    public void nativeAdsReachUnityAndReportImpressionsAndClicks() throws Exception {
        NativeResponse first = new NativeResponse("first", image("1.png"), image("i1.png"), "https://ad.example/1");
        NativeResponse second = new NativeResponse("second", image("2.png"), image("i2.png"), "https://ad.example/2");
        BaiduNative.setAds("n1", Arrays.asList(first, second));
        online("{\"bd_appid\":\"bd1\",\"native_exam\":\"bdfeed|n1\"}");
        // getNativeType returns the part of "native_exam" before the bar.
        assertEquals("bdfeed", control.getNativeType("exam"));
        control.ShowNative("exam");
        // Idles once so the ready message posted to the main thread arrives as the first message.
        ShadowLooper.idleMainLooper();
        String ready = UnityPlayer.messages.get(0);
        // The ready JSON is keyed by the native name and holds an array of ads, among them the
        // second response's title.
        assertTrue(ready, ready.startsWith("ads.onNativeReady({\"exam\":[{"));
        assertTrue(ready.contains("\"title\":\"second\""));

        // Indexes follow the order given to setAds, so index 1 counts an impression on the second
        // response only.
        control.ShowNativeAd("exam", 1);
        assertEquals(1, second.getImpressions());
        assertEquals(0, first.getImpressions());
        // Clicking index 0 starts an activity with the first response's link as its data.
        control.ClickNativeAd("exam", 0);
        Intent click = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://ad.example/1"), click.getData());
    }

    @Test
    public void noFillReportsTheFailureAndLeavesNothing() throws Exception {
        // Slot "empty" was never given ads, so the native banner has no fill.
        online("{\"bd_appid\":\"bd1\",\"banner\":\"bdnative|empty\"}");
        control.ShowBanner();
        waitFor("ads.onBannerFailed(BDNativeBanner:OnFailed)");
        // The failed banner leaves the container without children.
        assertEquals(0, adLayout().getChildCount());
    }
}
