/*
 * Catches uncaught exceptions chosen by package, turns each one into a map of app, device and
 * stack-trace details, and then either stores it as JSON under a report URL or forwards it to
 * CaughtExceptionManager before ending the process. getInstance builds the single instance. Its
 * constructor opens the static storage, sets the package filters and reads app and device details
 * by reflection. setPreferences, applyConfig and start then supply the crash-counter store, the
 * reporting switch and the report URL. start must run before a crash can be handled, since it is
 * the call that hands the listener to SelectiveExceptionHandler.
 */
package com.branevel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SelectiveExceptionHandler;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.SafStorage;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.JsonHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashReporter {
    // Encoded string data read by decodeString
    private static final byte[] stringTable = {44, 28, 71, -113, -2, -24, 10, -8, 11, -18, 5, -19, -2, 1, 0, 49,
            -58, -17, -4, -11, 10, -14, -11, 65, -71, -2, 58, -39, -22, -7, -13, 5, -11, -3, 19, -25, -18, 8, -11,
            -3, -18, -6, 14, -22, -7, 71, -6, 12, -18, -6, 5, -11, -4, 27, -24, -17, 3, -30, 6, -3, -25, 9, -6, -17,
            28, -22, -12, 33, -56, 16, -7, -16, -9, 6, -11, -4, 33, -30, -18, 5, -13, 2, -18, 69, -6, 13, -10, 14,
            -38, 0, -8, 12, -11, -3, 6, -23, -6, 26, -19, -7, 12, -18, 5, -7, 6, -6, -12, -3, -20, 42, -56, 16, -7,
            -16, -9, 6, -11, -4, 37, -34, -24, 14, 52, -6, -3, -20, 31, -22, -7, -13, 5, -11, -3, 23, -42, 3, -14,
            10, -7, -13, 5, -11, -3, 12, -18, -6, 5, -11, -4, 10, -9, -17, 6, -6, 12, -18, 14, -20, 8, -17, 3, -6,
            14, -7, -13, -14, -3, 12, -7, -7, 13, -10, -3, -20, 31, -22, -7, -13, 5, -11, -3, 19, -25, -18, 8, -11,
            -3, -18, -3, -20, 31, -22, -7, -13, 5, -11, -3, 18, -24, -17, 3, -17, -3, 58, -56, -18, 8, -16, -18, 0,
            6, 1, -21, -7, -4, 6, -8, -12, 64, -58, -17, -8, 8, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10,
            -14, -11, 65, -26, -49, -4, -11, 10, -24, -1, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10, -14,
            -11, 65, -71, -2, 58, -39, -22, -7, -13, 5, -11, -3, 23, -42, 3, -14, 7, 0, 10, -12, 7, -28, 12, -18,
            -6, 5, -11, -4, -17, -11, 2, -11, 26, -19, -7, 10, -7, -13, 5, -11, -3, 18, -24, -17, 3, 9, -20, 44,
            -49, -4, 3, -8, -3, -19, -2, 12, -24, 6, -11, -4, -9, 0, 7, -2, -24, 10, 27, -56, 16, -7, -16, -9, 6,
            -11, -4, -10, 27, -38, 14, -24, 6, -15, -6, 6, 1, -21, 70, -6, 4, -72, -23, -2, -5, 8, -14, -11, 3, -18,
            84, -10, -83, 78, -58, 13, -7, 32, -83, -6, -13, 82, -16, 6, -22, 12, -18, -6, 5, -11, -4, 38, -49, 6,
            -6, 7, -18, 3};
    /**
     * Combined with bitwise OR into some decodeString start arguments; for example STRING_OFFSET |
     * 0x10 is 74 | 16 = 90.
     */
    private static final int STRING_OFFSET = 74;

    // Encoded string data read by decodeListenerString
    private static final byte[] listenerStringTable = {82, -115, 97, 5, 3, 18, -1, -1, 17, -24, 12, 3, -19, 15, 0,
            -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71, 0, 10, -12, 14, -67, -10, 2, 72, -76, 85, -82, 15, -8, 11,
            69, -81, 14, -10, 2, -2, -1, 71, 3, 18, -1, -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10,
            -3, 12, -5, 2, 71, 0, 10, -12, 14, -82, 15, -14, 85, -86, 23, -9, 7, -15, 6, 81, -83, 6, 80, -83, 13, 4,
            70, -77, 10, -18, 5, 85, -4, -77, 84, -82, 15, 3, -11, 2, 11, -14, 70, 3, 18, -1, -1, 17, -24, 12, 3,
            -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71, 0, 10, -12, 14, -68, -12, 1, 4, -2, 69, 3, 18,
            -1, -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71, 0, 10, -66, 3, -18,
            18, -4, 73, -72, -10, 85, -4, -77, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71,
            0, 10, -12, 14, -77, 0, -4, 85, -81, 14, -10, 2, -2, -1, 16, 2};
    /**
     * Combined with bitwise OR into some decodeListenerString arguments; for example 8 | 0xa3 is 8
     * | 163 = 171.
     */
    private static final int LISTENER_STRING_OFFSET = 8;

    private static final Logger logger = new Logger();
    /**
     * Shared by every instance and created only by the first constructor run. It stays null if
     * SafStorage throws IOException, and then every report takes the CaughtExceptionManager path
     * instead of being stored.
     */
    private static SafStorage storage = null;
    /**
     * This and the five fields below are filled by loadDeviceInfo and read by buildReportData.
     * They stay null if loadDeviceInfo fails, and the report then carries null values.
     */
    private static String appVersionCode = null;
    private static String appVersionName = null;
    private static String appId = null;
    private static String osVersion = null;
    private static String deviceModel = null;
    private static String deviceManufacturer = null;
    private static CrashReporter instance = null;

    private SelectiveExceptionHandler exceptionHandler;
    private SecuredPreferences preferences;
    private String reportUrl;
    /**
     * Stays false until applyConfig reads the value 1, so reports are not stored until
     * configuration has been applied.
     */
    private boolean reportingEnabled = false;
    private boolean started = false;
    private SelectiveExceptionHandler.Listener crashListener;
    /**
     * Package names passed to SelectiveExceptionHandler in start: this class's own package plus
     * one decoded name.
     */
    private HashSet packageFilters;
    /**
     * Holds the application context weakly; the listener only checks whether it is still
     * reachable.
     */
    private WeakReference<Context> contextRef;

    private CrashReporter(Context ctx) {
        // Runs on a crash. It builds the report, stores or forwards it, counts the crash, and then
        // kills the process unless JSON conversion failed or memory ran out.
        crashListener = new SelectiveExceptionHandler.Listener() {
            @Override
            public final void traceUncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Never throws for ordinary exceptions, because buildReportData returns
                    // whatever entries it managed to add.
                    HashMap reportData = buildReportData(throwable);
                    boolean reportFailed = false;
                    try {
                        try {
                            JSONObject report = JsonHelper.toJSON(reportData);
                            decodeListenerString(listenerStringTable[4],
                                    (short) (listenerStringTable[4] | 0x20), listenerStringTable[136]);
                            // Stores only when reporting has been enabled and storage opened.
                            // Otherwise the original throwable is wrapped as the cause of a new
                            // Exception and passed to CaughtExceptionManager.
                            if (reportingEnabled && storage != null) {
                                storage.store(report.toString(), reportUrl);
                            } else {
                                decodeListenerString(listenerStringTable[10],
                                        (short) (LISTENER_STRING_OFFSET | 0xa3), listenerStringTable[136]);
                                String message = decodeListenerString(listenerStringTable[136],
                                        (short) listenerStringTable[14], listenerStringTable[14]);
                                CaughtExceptionManager.handleException(new Exception(message, throwable));
                            }
                            if (contextRef != null && contextRef.get() != null) {
                                decodeListenerString((byte) (LISTENER_STRING_OFFSET | 0x14),
                                        (short) ((LISTENER_STRING_OFFSET | 0x14) | 0x63),
                                        listenerStringTable[136]);
                            }
                            // Pauses 1.5 seconds after storing or forwarding, before the crash
                            // count is updated and the process is killed.
                            Thread.sleep(1500L);
                        } catch (JSONException e) {
                            CaughtExceptionManager.handleException(e);
                            decodeListenerString(listenerStringTable[14], (short) -listenerStringTable[30],
                                    listenerStringTable[136]);
                            // Handled failures set this flag so that, after counting, the listener
                            // returns and skips the process kill below.
                            reportFailed = true;
                        } catch (OutOfMemoryError e) {
                            CaughtExceptionManager.handleException(e);
                            decodeListenerString(listenerStringTable[14], (short) -listenerStringTable[30],
                                    listenerStringTable[136]);
                            reportFailed = true;
                        }
                    } catch (Throwable failure) {
                        // Any other failure is still counted before it is rethrown to the outer
                        // catch, which then falls through to the kill.
                        incrementCrashCount();
                        throw failure;
                    }
                    // Reached after a store, a forward or a handled failure, so each crash is
                    // counted once, whether or not its report succeeded.
                    incrementCrashCount();
                    // A failed report leaves the process running
                    if (reportFailed) {
                        return;
                    }
                } catch (Throwable failure) {
                    // Swallows the rethrown failure so control reaches the process kill.
                    decodeListenerString(listenerStringTable[14], (short) -listenerStringTable[30],
                            listenerStringTable[136]);
                }
                // Kills the current process. System.exit(10) only runs if execution continues past
                // this call.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        };
        // The check keeps a later construction from replacing storage that is already open.
        if (storage == null) {
            try {
                storage = new SafStorage(ctx, decodeString(stringTable[13], (short) 166, (short) 35));
            } catch (IOException cause) {
                decodeString(stringTable[37], (short) (stringTable[367] - 1), stringTable[56]);
            }
        }
        packageFilters = new HashSet<>();
        // The first filter is the package this class lives in.
        packageFilters.add(getClass().getPackage().getName());
        packageFilters.add(decodeString((byte) -stringTable[212], (short) 197, stringTable[34]));
        // Keeps the application context rather than ctx itself.
        contextRef = new WeakReference<>(ctx.getApplicationContext());
        try {
            // A failure here is caught so construction still finishes, leaving the device-info
            // fields null.
            loadDeviceInfo(ctx);
        } catch (Throwable t) {
            decodeString(stringTable[53], (short) (stringTable[122] + 1), stringTable[67]);
        }
    }

    /**
     * Does nothing until setPreferences has supplied a store. It records the current time under
     * one key, then reads a count under another key (0 if absent) and writes it back increased by
     * one.
     */
    private void incrementCrashCount() {
        if (preferences != null) {
            preferences.putLong(decodeString(stringTable[10], (short) (STRING_OFFSET | 0x10),
                    stringTable[6]), System.currentTimeMillis());
            int errorCount = preferences.getInt(decodeString(stringTable[58], (short) 282,
                    stringTable[34]), 0);
            byte messageLength = (byte) (stringTable[122] - 1);
            decodeString(messageLength, (short) (messageLength | 0x108), stringTable[13]);
            preferences.putInt(decodeString(stringTable[58], (short) 282, stringTable[34]),
                    errorCount + 1);
        }
    }

    boolean isStarted() {
        return started;
    }

    /**
     * Creates the instance on the first call only; the context passed in later calls is ignored.
     */
    static CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    /**
     * Sets reportingEnabled to true only when the key is present with integer value 1, and to
     * false for any other value. If the key is absent, the flag is left unchanged.
     */
    void applyConfig(ConfigNode config) {
        try {
            if (config.hasValue(decodeString(stringTable[13], (short) stringTable[56],
                    stringTable[346]))) {
                reportingEnabled = config.getInteger(decodeString(stringTable[13], (short) stringTable[56],
                        stringTable[346])).intValue() == 1;
            }
        } catch (Throwable err) {
            // A failure while reading leaves reportingEnabled as it was and is passed to
            // CaughtExceptionManager.
            decodeString(stringTable[42], (short) 299, stringTable[56]);
            CaughtExceptionManager.handleException(err);
        }
    }

    void setPreferences(SecuredPreferences prefs) {
        preferences = prefs;
    }

    /**
     * Runs only once. If anything throws, started stays false, so a later call can try again.
     */
    void start(IConfigurationConstants config) {
        if (!started) {
            try {
                // The report URL is the base URL and the report path joined with no separator
                // added.
                reportUrl = config.getBaseUrl() + config.getErrorReportPath();
                exceptionHandler = new SelectiveExceptionHandler(crashListener, packageFilters);
                // Set only after the handler has been built with crashListener and packageFilters.
                started = true;
            } catch (Throwable t) {
                decodeString(stringTable[10], (short) stringTable[118], stringTable[56]);
            }
        }
    }

    /**
     * Reads app details by reflection. It loads a class by decoded name, invokes a no-argument
     * method on the context twice, calls a (String, int) method on the first result with the
     * second result and 0, then reads one int and two String fields from what that call returns.
     */
    private static void loadDeviceInfo(Context context) throws PackageManager.NameNotFoundException {
        try {
            Object packageManager;
            try {
                packageManager = Class.forName(decodeString((byte) -stringTable[212], (short) (STRING_OFFSET | 0x91),
                        (byte) -stringTable[212]))
                        .getMethod(decodeString((byte) -stringTable[339], (short) 168, (byte) -stringTable[339]),
                                (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable e) {
                // Rethrows the cause, which unwraps an InvocationTargetException thrown by invoke
                // into the exception the invoked method raised.
                throw e.getCause();
            }
            Object packageName;
            try {
                packageName = Class.forName(decodeString((byte) -stringTable[212], (short) (STRING_OFFSET | 0x91),
                        (byte) -stringTable[212]))
                        .getMethod(decodeString(stringTable[47], (short) 184, (byte) -stringTable[339]),
                                (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            Object packageInfo;
            try {
                // args[0] fills the String parameter and args[1] fills the int parameter, matching
                // the parameter types given to getMethod.
                Object[] args = new Object[2];
                args[1] = 0;
                args[0] = packageName;
                packageInfo = Class.forName(decodeString(stringTable[126], (short) stringTable[10],
                        (byte) -stringTable[212]))
                        .getMethod(decodeString(stringTable[47], (short) 120, (byte) -stringTable[339]),
                                String.class, int.class)
                        .invoke(packageManager, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            appId = (String) Class.forName(decodeString(stringTable[1], (short) 241, (byte) -stringTable[212]))
                    .getField(decodeString(stringTable[61], (short) 289, stringTable[58]))
                    .get(packageInfo);
            Class<?> infoClass = Class.forName(decodeString(stringTable[1], (short) 241,
                    (byte) -stringTable[212]));
            // The int field is turned into a String by concatenating it with an empty string.
            appVersionCode = "" + infoClass.getField(decodeString(stringTable[61],
                    (short) (stringTable[61] | 0x166), stringTable[14])).getInt(packageInfo);
            Class<?> infoClassForName = Class.forName(decodeString(stringTable[1], (short) 241,
                    (byte) -stringTable[212]));
            appVersionName = (String) infoClassForName.getField(decodeString(stringTable[61],
                    (short) (stringTable[61] | 0x22), stringTable[14])).get(packageInfo);
            // These three values come straight from android.os.Build rather than through
            // reflection.
            osVersion = Build.VERSION.RELEASE;
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
        } catch (Throwable undeclared) {
            // Rethrows any failure unchanged, including checked ones, to the constructor, which
            // catches it.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds eleven entries: a timestamp, the app and device fields, the printed stack trace, a
     * fresh random UUID for each report, and two values from DeviceInfoCollector. If one entry
     * throws, the entries added before it are kept and returned.
     */
    private static HashMap buildReportData(Throwable ex) {
        HashMap data = new HashMap<>();
        try {
            StringWriter writer = new StringWriter();
            // Prints the full stack trace, causes included, into a string so it can be stored as
            // one value.
            ex.printStackTrace(new PrintWriter(writer));
            data.put(decodeString(stringTable[81], (short) stringTable[14], stringTable[197]),
                    new Date());
            data.put(decodeString(stringTable[10], (short) (stringTable[10] | 0x80), stringTable[58]),
                    appId);
            data.put(decodeString(stringTable[37], (short) (stringTable[37] | 0x95), stringTable[56]),
                    writer.toString());
            data.put(decodeString(stringTable[6], (short) (stringTable[6] | 0x81), stringTable[14]),
                    appVersionCode);
            data.put(decodeString(stringTable[58], (short) (stringTable[58] | 0x90), stringTable[14]),
                    appVersionName);
            data.put(decodeString(stringTable[14], (short) (stringTable[14] | 0x13a),
                    stringTable[274]), osVersion);
            data.put(decodeString(stringTable[81], (short) 377, stringTable[61]), deviceManufacturer);
            data.put(decodeString(stringTable[56], (short) (stringTable[56] | 0x60), stringTable[61]),
                    deviceModel);
            data.put(decodeString(stringTable[81], (short) 96, stringTable[346]),
                    UUID.randomUUID().toString());
            data.put(decodeString(stringTable[13], (short) 270, stringTable[13]),
                    DeviceInfoCollector.getInstance().getAndroidIdHash());
            data.put(decodeString(stringTable[61], (short) 272, stringTable[56]),
                    DeviceInfoCollector.getInstance().getProtocolVersion());
        } catch (Exception ignored) {
            decodeString(stringTable[69], (short) 103, (byte) -stringTable[339]);
            return data;
        }
        return data;
    }

    // Decodes a string from stringTable; several call sites discard the result
    private static String decodeString(short length, short start, short seed) {
        // Builds length + 2 bytes. The first byte is 118 - seed, and each later byte is the
        // previous value minus table[index] minus 5, with index starting at start + 4. For
        // example, length 3 gives 5 bytes and reads table entries start+4 through start+7.
        byte[] table = stringTable;
        int size = length + 2;
        byte[] chars = new byte[size];
        int last = size - 1;
        int index = start + 4;
        int value = 118 - seed;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            if (pos == last) {
                // The String constructor that takes a high byte of 0 turns each byte into one char
                // from 0 to 255. intern returns the shared canonical instance.
                return new String(chars, 0).intern();
            }
            pos++;
            // The value is kept as an int and truncated to its low 8 bits only when stored. An
            // index past the table's end throws ArrayIndexOutOfBoundsException.
            value = value - table[index] - 5;
            index++;
        }
    }

    // Decodes a string from listenerStringTable; several call sites discard the result
    private static String decodeListenerString(byte length, short start, short seed) {
        // Builds length + 33 bytes. The first byte is seed * 31 + 85, and each later byte is the
        // previous value minus table[index] plus 1.
        byte[] table = listenerStringTable;
        int size = length + 33;
        byte[] chars = new byte[size];
        int value = seed * 31 + 85;
        // index is incremented before its first read, so the first entry read is table[175 -
        // start]. For start 8 that is table[167], and a length of 3 reads 35 entries.
        int index = 174 - start;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            index++;
            if (next == size) {
                return new String(chars, 0).intern();
            }
            value = value - table[index] + 1;
            pos = next;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, and callers infer T as an unchecked type, so the
        // original throwable propagates unchanged without being declared. The RuntimeException
        // return type lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
