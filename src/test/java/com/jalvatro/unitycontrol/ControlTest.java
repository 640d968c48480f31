/*
 * Checks Control's non-ad bridges inside a Robolectric game activity: full-screen flags and device
 * size, channel, store intent and version, the v1 database update, location city lookup, the
 * WeChat mini-program launch, Umeng analytics, feedback and APK downloads. Results are read from
 * UnityPlayer.messages as "object.method(arg)" strings, from log lines under the "unity" tag, and
 * from the intents and services Robolectric records. The download tests share the DownloadControl
 * singleton with a manually started DownloadService. They stage APKs copied from target/ into the
 * activity's "mydl" external files directory and register an installed package with a chosen
 * version name, which decides whether an installer intent is started.
 */
package com.jalvatro.unitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private MyUMShareActivity activity;
    private Application app;
    private final Control control = new Control();

    @Before
    public void startGame() {
        // The application context is used for permissions, the package manager and the system
        // services the shadows are set up on.
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MyUMShareActivity.class).setup().get();
        // Messages are static across tests, so clearing them lets last() and the frequency count
        // see only this test's output.
        UnityPlayer.messages.clear();
    }

    @Test
    public void fullScreenAndDevice() {
        // Turning full screen on sets both fullscreen flags; turning it off leaves only
        // LAYOUT_STABLE, and each call reports "obj.fn()" once, two in all.
        control.toggleFullScreen(true, "obj", "fn");
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        control.toggleFullScreen(false, "obj", "fn");
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        assertEquals(2, Collections.frequency(UnityPlayer.messages, "obj.fn()"));

        // setDevice returns the real display width, height and status bar height joined by bars,
        // for example "480|800|25" for a 480 by 800 screen with a 25 pixel bar.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x + "|" + size.y + "|" + control.getStatusBarHeight(), control.setDevice(""));
    }

    @Test
    public void channelCommentAndVersion() {
        // The channel is the one configured for this build, and getComment then opens the store
        // link constant for that channel through an ACTION_VIEW intent.
        assertEquals("xiaomi", control.getUMengChannel());
        control.getComment();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(ConstantValues.xiaomi), store.getData());
        assertEquals("1.0.0", control.getAppVersion());
        assertNotNull(control.getApkIcon(activity));
    }

    @Test
    public void updateV1dbAppliesTheAssetOrLogsTheFailure() throws Exception {
        // updateV1db writes the database at the given path; the result must open read-only with
        // version 2 and log "update v2 done".
        File db = new File(app.getFilesDir(), "v1.db");
        control.updateV1db(db.getPath());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, database.getVersion());
        database.close();
        assertTrue(logged("update v2 done"));

        // A path under directories that don't exist makes the update fail, which is logged as
        // "update v2 fail" rather than thrown.
        control.updateV1db(new File(app.getFilesDir(), "missing/dir/v1.db").getPath());
        assertTrue(logged("update v2 fail"));
    }

    /** The device's geocoder knows one city. */
    @Implements(Geocoder.class)
    public static class HangzhouGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("杭州市");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void locationCityReachesUnity() throws Exception {
        // Before permissions are granted and a last known fix exists, the lookup reports "fail" to
        // the object set by InitAD.
        control.InitAD("obj");
        control.getLocationCity();
        ShadowLooper.idleMainLooper();
        assertEquals("obj.onLocation(fail)", last());

        // With location permissions and a GPS fix in place, the shadow geocoder's locality reaches
        // Unity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        control.getLocationCity();
        ShadowLooper.idleMainLooper();
        assertEquals("obj.onLocation(杭州市)", last());
    }

    /** WeChat's signing certificate, as the WeChat SDK checks it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836" +
            "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c" +
            "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603" +
            "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365" +
            "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433" +
            "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713" +
            "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043" +
            "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263" +
            "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a" +
            "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6" +
            "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba" +
            "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302" +
            "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458" +
            "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9" +
            "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914" +
            "99";

    /** A stand-in for the WeChat app: its provider keeps each mini-program launch it is asked for. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance that Robolectric creates
         * received.
         */
        static final List<String[]> launches = new ArrayList<String[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only queries on the mini-program launch path are recorded, and every query returns a
            // null cursor.
            if (uri.getPath().equals("/launchWXMiniprogram")) {
                launches.add(args);
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void wechatAnalyticsAndFeedback() throws Exception {
        // The package is registered together with its signing certificate, so openWX finds an
        // installed app that matches the certificate the SDK expects.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        wechat.applicationInfo = new android.content.pm.ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Registering the provider under this authority routes the SDK's queries to
        // WeChatProvider.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.tencent.mm.sdk.comm.provider";
        Robolectric.buildContentProvider(WeChatProvider.class).create(provider);

        // openWX reads these static fields, and the launch arrives with the account id at argument
        // 1 and the page path at argument 2.
        Control.ghid = "gh_123";
        Control.path = "pages/index";
        control.openWX();
        assertEquals(1, WeChatProvider.launches.size());
        assertEquals("gh_123", WeChatProvider.launches.get(0)[1]);
        assertEquals("pages/index", WeChatProvider.launches.get(0)[2]);

        // the game activity initialised Umeng with the manifest's key, so a resume opens a session with an id
        assertTrue(UMConfigure.getInitStatus());
        // Logging is switched on so MobclickAgent writes the session line the test waits for.
        UMConfigure.setLogEnabled(true);
        // The calls run in this order: mobclick off, one event, then mobclick on.
        control.sendUMengMobclick(false);
        control.sendUMengClick("level", "1");
        control.sendUMengMobclick(true);
        // the SDK logs from its own worker thread
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MobclickAgent").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The first line must announce a session with an uppercase hex id.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.matches("Start new session: [0-9A-F]+"));
        control.openAliFeedback();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackAPI.OPEN_FEEDBACK, feedback.getAction());
    }

    @Test
    public void downloadsEnqueueInstallAndFinish() throws Exception {
        // getUMengOnline starts DownloadService; Robolectric only records the start, so the
        // service is built and onStartCommand is called by hand.
        control.getUMengOnline();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(null, 0, 1);

        // Both URLs are queued; the toast names the file after the last slash of the latest URL.
        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/other.apk", 100);
        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/game.apk", 100);
        assertEquals("开始下载game.apk", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The second request queued, id 1, is the game's download.
        assertEquals(Uri.parse("http://127.0.0.1/dl/game.apk"), shadowOf(shadowOf(manager).getRequest(1)).getUri());

        // both downloads finish; an older version of the game is installed
        File dir = activity.getExternalFilesDir("mydl");
        File game = new File(dir, "game_cgzs.apk");
        for (String name : new String[]{"other_cgzs.apk", "game_cgzs.apk"}) {
            Files.copy(new File("target/game.apk").toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The installed version is older than the one inside the copied APK.
        installOldGame("1.0.0");

        // Adding the URL again with the existing file's exact length makes it count as already
        // downloaded, so the installer is started from the activity at once.
        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/game.apk", game.length());
        assertInstaller(shadowOf(activity).getNextStartedActivity(), game);

        // The completion broadcast for id 1 also starts the installer, this time through the
        // application context.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowLooper.idleMainLooper();
        assertInstaller(shadowOf(app).getNextStartedActivity(), game);

        // a beta of the game is installed: the letters in its version don't stop the comparison
        installOldGame("1-beta");
        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/game.apk", game.length());
        assertInstaller(shadowOf(activity).getNextStartedActivity(), game);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowLooper.idleMainLooper();
        assertInstaller(shadowOf(app).getNextStartedActivity(), game);
    }

    @Test
    public void anApkWithoutAVersionIsLeftAlone() throws Exception {
        control.getUMengOnline();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // The first addUrl queues the download, so the later completion broadcast refers to it.
        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/game.apk", 100);
        installOldGame("1.0.0");
        File game = new File(activity.getExternalFilesDir("mydl"), "game_cgzs.apk");
        // This APK carries no version name, so there is nothing to compare with the installed
        // 1.0.0.
        Files.copy(new File("target/noversion.apk").toPath(), game.toPath(), StandardCopyOption.REPLACE_EXISTING);

        DownloadControl.getInstance().addUrl("http://127.0.0.1/dl/game.apk", game.length());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        // No installer is started after the completion broadcast.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void installOldGame(String versionName) {
        // The package name must match the one inside the test APKs for the version check to find
        // it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        installed.versionName = versionName;
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    /**
     * An installer intent is an ACTION_VIEW of the APK's file URI with the package-archive MIME
     * type.
     */
    private static void assertInstaller(Intent intent, File apk) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk), intent.getData());
    }

    private static boolean logged(String start) {
        // Matches by prefix, so a logged line may carry more text after the start.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("unity")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static String last() {
        // Throws if no message has arrived, which fails the test.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }
}
