/*
 * Robolectric tests for the library's config maps, time traces, cleanup persistence, device-info
 * collection and crash handling, each run against the Robolectric application. The device-info
 * test binds a fake advertising-id service and runs collection on a worker thread while pumping
 * the main looper. The crash test blocks System.exit with a security manager, checks the exit
 * status, then reads the stored report back from the files directory.
 */
package com.branevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.ContextHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BranevelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configNodesTimeTracesAndCleanupFlags() throws Exception {
        // The JSON mixes an int, a long beyond int range, a double, a boolean, an array of objects
        // and a nested object, so every typed getter and both the list and node readers are
        // exercised.
        ConfigNode config = JsonMapConverter.toMap(new JSONObject(
                "{\"name\":\"game\",\"level\":3,\"big\":12345678901,\"ratio\":0.5,\"on\":true,"
                        + "\"servers\":[{\"host\":\"a\"},{\"host\":\"b\"}],\"ads\":{\"banner\":\"bd\"}}"));
        assertEquals("game", config.getString("name"));
        assertEquals(Integer.valueOf(3), config.getInteger("level"));
        assertEquals(Long.valueOf(12345678901L), config.getLong("big"));
        assertEquals(Double.valueOf(0.5), config.getDouble("ratio"));
        assertEquals(Boolean.TRUE, config.getBoolean("on"));
        assertTrue(config.hasValue("ads"));
        assertFalse(config.hasValue("missing"));
        List<ConfigReader> servers = config.getList("servers");
        assertEquals("b", servers.get(1).getString("host"));
        assertEquals("bd", config.getNode("ads").getString("banner"));
        assertTrue(config.keys().containsAll(Arrays.asList("name", "servers", "ads")));

        // Starts at 100, opens a second segment at 200 and ends at 300. The map must hold the
        // start time 100, the end time 300 and two segments: load 100–200 and play 200–300. So
        // adding a segment closes the one before it.
        TimeTrace trace = new TimeTrace("load", 100);
        trace.addSegment("play", 200);
        trace.endSegment(300);
        Map map = trace.toMap();
        assertTrue(map.values().containsAll(Arrays.asList(100L, 300L)));
        List segments = null;
        // The segment list's key is not assumed. Whichever map value is a List is taken; if there
        // were several, the last one would win.
        for (Object value : map.values()) {
            if (value instanceof List) {
                segments = (List) value;
            }
        }
        assertEquals(Arrays.asList(segment("load", 100, 200), segment("play", 200, 300)), segments);

        CleanupJob job = new CleanupJob();
        job.setContext(app);
        // Before anything is saved, read returns null. After saving, the flags map must read back
        // equal.
        assertNull(job.read());
        EnvironmentFlags flags = new EnvironmentFlags();
        flags.flags.put("cleaned", true);
        job.save(flags);
        assertEquals(flags.flags, job.read().flags);
    }

    private static Map segment(String tag, long start, long end) {
        TimeSpan span = new TimeSpan(tag, start);
        span.setEndTime(end);
        return span.toMap();
    }

    /** A device where every package the collector asks after is installed. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class EveryPackage extends ShadowApplicationPackageManager {
        /**
         * Every package name yields an installed package with version 1.0.0, so no lookup throws
         * NameNotFoundException.
         */
        @Implementation
        protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionName = "1.0.0";
            return info;
        }
    }

    /** The advertising-id service: answers the id and whether tracking is limited. */
    static final class AdIdService extends Binder {
        final boolean limited;

        AdIdService(boolean limited) {
            this.limited = limited;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeNoException();
            if (code == 1) {
                reply.writeString("ad-id-42");
            } else {
                reply.writeInt(limited ? 1 : 0);
            }
            return true;
        }
    }

    private HashMap collect(boolean limited) throws Exception {
        // Binding to this component returns the fake binder, so the collector reads the id and
        // flag from it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("ads", "AdIdService"), new AdIdService(limited));
        final DeviceInfoCollector collector = DeviceInfoCollector.getInstance();
        collector.setAppKey("app-key");
        collector.setContextSource(new ContextHelper(app));
        collector.setPreferences(new SecuredPreferences(app, "device", new SecureUtility("device key"), true));
        final AtomicReference<Object> result = new AtomicReference<Object>();
        // Collection runs off the main thread. Any Throwable is stored in result, so the assertion
        // below shows it instead of the thread dying silently.
        Thread thread = new Thread(() -> {
            try {
                result.set(collector.collectDeviceInfo());
            } catch (Throwable t) {
                result.set(t);
            }
        });
        thread.start();
        // Idles the main looper between short joins so that main-looper work the collector waits
        // on can run. Joining alone could block forever.
        while (thread.isAlive()) {
            ShadowLooper.idleMainLooper();
            thread.join(20);
        }
        // The assertion message is result's string form, so a failure shows the thrown exception.
        assertTrue(String.valueOf(result.get()), result.get() instanceof HashMap);
        return (HashMap) result.get();
    }

    @Test
    @Config(shadows = EveryPackage.class)
    public void deviceInfoCarriesTheAdIdOnlyWhenTrackingIsNotLimited() throws Exception {
        HashMap open = collect(false);
        assertTrue(open.containsValue("app-key"));
        assertTrue(open.containsValue("ad-id-42"));
        // With tracking not limited, the id must appear among the values. With tracking limited,
        // it must be absent.
        assertFalse(collect(true).containsValue("ad-id-42"));
    }

    @Test
    @SuppressWarnings("removal")
    public void crashFromTheLibraryIsStoredForTheCrashUrl() throws Exception {
        CrashReporter reporter = CrashReporter.getInstance(app);
        // "on": every key the reporter reads answers 1
        reporter.applyConfig(new ConfigNode(new HashMap<Object, Object>() {
            @Override
            public boolean containsKey(Object key) {
                return true;
            }

            @Override
            public Object get(Object key) {
                return 1;
            }
        }, null));
        reporter.start(new IConfigurationConstants() {
            @Override
            public String getBaseUrl() {
                return "http://127.0.0.1:9/api";
            }

            @Override
            public String getErrorReportPath() {
                return "/crash";
            }
        });
        Exception crash = new IllegalStateException("boom");
        // The crash's only frame names a class in this test's package, so it looks as if it came
        // from the library.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.branevel.TimeTrace", "toMap", "TimeTrace.java", 1)});

        SecurityManager previous = System.getSecurityManager();
        // checkExit throws with the status so that System.exit hands control back to the test.
        // checkPermission is emptied so that installing and later restoring the manager are
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            fail("the process was not ended");
        } catch (SecurityException exit) {
            // The handler must end the process with status 10.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Restored in finally so that later tests run without the exit-blocking manager.
            System.setSecurityManager(previous);
        }

        JsonRequestItem report = null;
        for (File dir : app.getFilesDir().listFiles()) {
            // Report folders are named by 32 lowercase hex digits. peek reads a stored item
            // without the test needing its key; if several folders match, the last one scanned
            // wins.
            if (dir.isDirectory() && dir.getName().matches("[0-9a-f]{32}")) {
                report = new BaseRestrictedFolder<JsonRequestItem>(dir, Long.MAX_VALUE).peek();
            }
        }
        assertNotNull(report);
        // The expected URL is the base URL followed by the error report path.
        assertEquals("http://127.0.0.1:9/api/crash", report.getUrl());
        assertTrue(report.getJsonData().contains("boom"));
    }
}
