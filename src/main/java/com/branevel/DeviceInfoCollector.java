/*
 * Gathers device, app and install details into one string-keyed map for a single shared collector.
 * Callers configure the singleton with setContextSource, setAppKey and setPreferences (and
 * optionally setConsentState), then call collectDeviceInfo. The map then fills from several
 * helpers: a lazily cached install identifier read from secured storage or a fallback preferences
 * file, a cached hashed system setting, operator details, a file-existence root check and
 * advertising info. Every map key and most other literals come from decodeString, which rebuilds
 * text from the static byte table filled in the static initializer.
 */
package com.branevel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.NetworkOperatorUtil;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

final class DeviceInfoCollector {
    /**
     * Source of the Android Context; set through setContextSource, and required non-null before
     * collectDeviceInfo will run.
     */
    private IContext contextSource;
    /**
     * Result of getAndroidIdHash, computed once and then reused, including the fallback value
     * cached after a failure.
     */
    private String cachedAndroidIdHash;

    /**
     * Built from the same context source in setContextSource, so it is replaced whenever the
     * context source changes.
     */
    private JobSettings connectionReader;
    /**
     * Must be set through setPreferences before collectDeviceInfo, because getInstallId reads and
     * writes it without a null check.
     */
    private SecuredPreferences securePrefs;
    /**
     * Install identifier cached by getInstallId; null until the first lookup.
     */
    private String cachedInstallId;

    private String appKey;
    /**
     * Stored as given in the map and compared with 1 to decide the flag passed to
     * buildSettingsString; starts at 0.
     */
    private int consentState;

    private static DeviceInfoCollector instance;

    /**
     * Creates the single instance on first call; synchronizing on the class keeps two threads from
     * each building one.
     */
    static synchronized DeviceInfoCollector getInstance() {
        return instance == null ? (instance = new DeviceInfoCollector()) : instance;
    }

    private DeviceInfoCollector() {
        cachedInstallId = null;
        consentState = 0;
        cachedAndroidIdHash = null;
    }

    /**
     * Rejects null up front so the later getContext calls cannot fail for a missing source.
     */
    final void setContextSource(IContext contextSource) {
        if (contextSource == null) throw new NullPointerException();

        this.contextSource = contextSource;
        this.connectionReader = new JobSettings(this.contextSource);
    }

    /**
     * Builds a fresh map on every call; both appKey and contextSource must already be set,
     * otherwise an IllegalAccessException with the same decoded message is thrown for either case.
     */
    final HashMap collectDeviceInfo() throws IllegalAccessException {
        if (appKey != null) {
            if (contextSource != null) {
                HashMap<String, Object> deviceInfoArray = new HashMap();


                deviceInfoArray.put(decodeString(encodedTable[98], 440, (byte) (seedValue & 373)), consentState);
                deviceInfoArray.put(decodeString(encodedTable[103], 576, encodedTable[15]), this.getAppPackageName());
                deviceInfoArray.put(decodeString(encodedTable[87], 384, (byte) (seedValue & 373)), this.getAndroidIdHash());
                String fieldName = decodeString(encodedTable[174], 593, (byte) (encodedTable[15] + 1));
                Calendar calendar = Calendar.getInstance();
                // Combined zone and daylight-saving offset in milliseconds; for example, at UTC+2
                // with no daylight saving, 7,200,000 is subtracted from the epoch time.
                long calendarTimezone = (long) (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
                deviceInfoArray.put(fieldName, calendar.getTimeInMillis() - calendarTimezone);
                // A second timestamp, taken straight from the system clock with no offset applied.
                deviceInfoArray.put(decodeString(encodedTable[174], 600, encodedTable[349]), System.currentTimeMillis());
                deviceInfoArray.put(decodeString(encodedTable[33], 89, (byte) 65), Build.VERSION.RELEASE);
                deviceInfoArray.put(decodeString(encodedTable[598], (short) (encodedTable[598] | 0x244), (byte) (seedValue & 373)), this.getInstallId());
                deviceInfoArray.put(decodeString(encodedTable[98], 562, encodedTable[130]), appKey);
                deviceInfoArray.put(decodeString(encodedTable[6], (short) (encodedTable[6] | 0x211), encodedTable[130]), isDeviceRooted());
                deviceInfoArray.put(decodeString(encodedTable[16], (short) (encodedTable[16] | 0x240), encodedTable[130]),
                        getProtocolVersion());
                deviceInfoArray.put(decodeString(encodedTable[24], (short) (seedValue - 5), (byte) (-encodedTable[184])), Build.MODEL);
                deviceInfoArray.put(decodeString(encodedTable[33], 442, encodedTable[349]), decodeString(((byte) -encodedTable[190]), 229, encodedTable[15]));
                deviceInfoArray.put(decodeString(encodedTable[46], 562, encodedTable[349]), decodeString(encodedTable[130], 314, encodedTable[15]));
                // Passes true only when consentState is exactly 1; any other value, including the
                // default 0, passes false.
                deviceInfoArray.put(decodeString(encodedTable[98], 438, encodedTable[349]), this.connectionReader.buildSettingsString(consentState == 1));
                // Adds operator entries only when operator details are available; see
                // putOperatorDetails.
                putOperatorDetails(deviceInfoArray);
                String id;
                boolean trackingLimited;
                AdIdFetcher.AdInfo lRes = loadLookupResult();
                // When advertising info could not be loaded, only the EULA entry is added and the
                // identifier and tracking-flag entries are left out.
                if (lRes == null) {
                    deviceInfoArray.put(decodeString(encodedTable[164], 533, (byte) 38), EulaPopupManager.getEulaStatus(contextSource.getContext()));
                    return deviceInfoArray;
                }
                // The identifier is dropped whenever tracking is limited, so the map never carries
                // it in that case.
                id = lRes.trackingLimited ? null : lRes.id;
                trackingLimited = lRes.trackingLimited;
                if (id != null) {
                    short idKey = (short) (encodedTable[314] | 0xea);
                    deviceInfoArray.put(decodeString(encodedTable[314], idKey, (byte) (idKey & 0x141)), id);
                }
                // Stored as 1 or 0 rather than as a boolean.
                deviceInfoArray.put(decodeString(encodedTable[33], 257, (byte) (seedValue & 373)), trackingLimited ? 1 : 0);
                decodeString(encodedTable[21], (short) encodedTable[145], encodedTable[46]);
                Object[] arg = new Object[2];
                arg[0] = id;
                arg[1] = String.valueOf(trackingLimited);


                // The EULA entry is added on both return paths, so it is present whenever the
                // method returns normally.
                deviceInfoArray.put(decodeString(encodedTable[164], 533, (byte) 38), EulaPopupManager.getEulaStatus(contextSource.getContext()));
                return deviceInfoArray;
            } else {
                // Reached when an app key is set but no context source has been given.
                throw new IllegalAccessException(decodeString(encodedTable[45], 342, (byte) (-encodedTable[346])));
            }
        } else {
            throw new IllegalAccessException(decodeString(encodedTable[45], 342, (byte) (-encodedTable[346])));

        }
    }

    /**
     * Adds nothing when no details come back; otherwise each operator string goes in only if it is
     * non-null, while the roaming flag is always added.
     */
    private void putOperatorDetails(HashMap<String, Object> deviceInfoArray) {
        NetworkOperatorUtil.NetworkOperatorDetails networkOperatorDetails = NetworkOperatorUtil.getPhoneOperatorDetails(contextSource);
        if (networkOperatorDetails != null) {
            if (networkOperatorDetails.phoneOperatorDetails != null) {
                short phoneKey = (short) (seedValue + 4);
                deviceInfoArray.put(decodeString(encodedTable[26], phoneKey, (byte) (phoneKey & 0x171)), networkOperatorDetails.phoneOperatorDetails);
            }

            if (networkOperatorDetails.simOperatorDetails != null) {
                deviceInfoArray.put(decodeString(encodedTable[98], (short) (encodedTable[98] | 0x1a4), (byte) (seedValue & 373)), networkOperatorDetails.simOperatorDetails);
            }

            deviceInfoArray.put(decodeString(encodedTable[6], 201, (byte) 64), networkOperatorDetails.isRoaming);
        }

    }

    /**
     * Loads a class by decoded name and invokes a decoded no-argument method on the application
     * context, returning its String result.
     */
    private String getAppPackageName() {
        try {
            String teamId;
            Context applicationContext = contextSource.getContext().getApplicationContext();
            try {
                Class contextClass = Class.forName(decodeString(encodedTable[314], 320, encodedTable[55]));
                Method method = contextClass.getMethod(decodeString(encodedTable[21], 301, encodedTable[89]));
                teamId = (String) method.invoke(applicationContext);
            } catch (Throwable e) {
                // Reflective failures wrap the real exception; rethrowing its cause surfaces the
                // underlying error instead of the wrapper.
                throw e.getCause();
            }

            return teamId;
        } catch (Throwable t) {
            // Rethrows the throwable unchecked so that the method does not have to declare
            // Throwable.
            throw sneakyThrow(t);
        }
    }


    /**
     * Returns a fixed decoded string; it takes no state, so every call gives the same value.
     */
    protected static String getProtocolVersion() {
        return decodeString(encodedTable[338], (short) (encodedTable[338] | 0x202), (byte) (seedValue & 373));
    }

    /**
     * Checks the given secured preferences first, then the fallback file; the fallback read passes
     * false so the value is left in place.
     */
    public static boolean isInstallIdStored(Context context, SecuredPreferences settings) {
        String installId = settings.getString(decodeString(encodedTable[598], (short) (encodedTable[598] | 0x221), encodedTable[89]), null);
        if (installId != null) return true;
        return readSecureValue(context, decodeString(encodedTable[598], (short) (encodedTable[598] | 0x221), encodedTable[89]), false) != null;
    }


    /**
     * Looks up the identifier in three steps: secured preferences, then the fallback file, then a
     * new random UUID. Whatever the last two steps produce is written back to secured preferences,
     * so later runs find it in the first step.
     */
    private String getInstallId() {
        if (cachedInstallId == null) {
            cachedInstallId = securePrefs.getString(decodeString(encodedTable[598], (short) (encodedTable[598] | 0x221), encodedTable[89]), null);
            if (cachedInstallId == null) {
                // Passing true removes the value from the fallback file once read, so the
                // identifier moves into secured storage instead of existing in both places.
                cachedInstallId = readSecureValue(contextSource.getContext(),
                        decodeString(encodedTable[598], (short) (encodedTable[598] | 0x221), encodedTable[89]), true);
                if (cachedInstallId == null) {
                    cachedInstallId = UUID.randomUUID().toString();
                    decodeString(encodedTable[21], 386, encodedTable[104]);
                }

                securePrefs.putString(decodeString(encodedTable[598], (short) (encodedTable[598] | 0x221), encodedTable[89]), cachedInstallId);
            }

            decodeString(encodedTable[21], 259, encodedTable[45]);
            Object[] arg = new Object[1];
            arg[0] = cachedInstallId;

        }

        return cachedInstallId;
    }

    /**
     * Reads a system setting through a reflectively obtained ContentResolver, then hashes it with
     * a fixed decoded prefix, and caches the result.
     */
    final String getAndroidIdHash() {
        if (cachedAndroidIdHash == null) {
            try {
                Context applicationContext = contextSource.getContext().getApplicationContext();
                ContentResolver contentResolver;
                try {
                    Class contextClass = Class.forName(decodeString(encodedTable[314], 320, encodedTable[55]));
                    Method method = contextClass.getMethod(decodeString(encodedTable[21], 158, (byte) (encodedTable[299] - 1)));
                    contentResolver = (ContentResolver) method.invoke(applicationContext);
                } catch (Throwable e) {
                    // Unwraps the reflective failure so the outer catch handles the real cause.
                    throw e.getCause();
                }

                this.cachedAndroidIdHash = Settings.Secure.getString(contentResolver, decodeString(encodedTable[314], 584, encodedTable[31]));
                boolean empty = TextUtils.isEmpty(this.cachedAndroidIdHash);
                if (!empty) {
                    // The md5 input is the decoded prefix followed by the setting value, so the
                    // same device value always produces the same hash.
                    this.cachedAndroidIdHash = Utility.md5(decodeString(encodedTable[87], 384, (byte) (seedValue & 373)) + this.cachedAndroidIdHash);
                } else {
                    // An empty or missing setting yields the bare prefix instead of a hash.
                    this.cachedAndroidIdHash = decodeString(encodedTable[87], 384, (byte) (seedValue & 373));
                }

                decodeString(encodedTable[87], (short) (encodedTable[87] | 0x1b2), (byte) (seedValue & 368));
            } catch (Throwable e) {
                // Any failure is reported and replaced by the same bare prefix used for an empty
                // setting; this fallback is cached and is not retried.
                CaughtExceptionManager.handleException(e);
                cachedAndroidIdHash = decodeString(encodedTable[87], 384, (byte) (seedValue & 373));
            }
        }

        return cachedAndroidIdHash;
    }

    /**
     * Takes any int with no range check; only the value 1 changes the flag passed in
     * collectDeviceInfo.
     */
    public final void setConsentState(int state) {
        this.consentState = state;
    }

    /**
     * Rejects null at once so that collectDeviceInfo later fails only when no key was ever set.
     */
    final void setAppKey(String appKey) {
        if (appKey == null) throw new NullPointerException();

        this.appKey = appKey;
    }

    final void setPreferences(SecuredPreferences pref) {
        this.securePrefs = pref;
    }

    /**
     * Builds eight candidate directory strings, appends the same decoded suffix to each, and
     * returns true at the first resulting path that exists on disk.
     */
    private static boolean isDeviceRooted() {
        String paths[] = new String[]{
                decodeString((byte) -encodedTable[84], (short) (seedValue - 1), (byte) (encodedTable[15] + 1)),
                decodeString((byte) -encodedTable[84], 218, (byte) (-encodedTable[156])),
                decodeString((byte) -encodedTable[84], (short) encodedTable[16], (byte) (-encodedTable[179])),
                decodeString((byte) -encodedTable[84], 506, encodedTable[299]),
                decodeString((byte) -encodedTable[84], 175, encodedTable[258]),
                decodeString((byte) -encodedTable[84], 286, encodedTable[258]),
                decodeString((byte) -encodedTable[84], (short) (seedValue | 40), encodedTable[164]),
                decodeString((byte) -encodedTable[84], 522, (byte) (-encodedTable[156])),
        };

        for (String path : paths) {
            if (new File(path + decodeString(encodedTable[98], (short) (encodedTable[98] | 0x1b4), encodedTable[349])).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null on any Exception, and collectDeviceInfo takes that as the signal to skip the
     * advertising entries.
     */
    private AdIdFetcher.AdInfo loadLookupResult() {
        try {
            return AdIdFetcher.fetchAdInfo(contextSource.getContext());
        } catch (Exception ex) {
            decodeString(encodedTable[21], (short) encodedTable[10], 38);
            Object[] arg = new Object[1];
            arg[0] = ex.getMessage();
            return null;
        }
    }

    /**
     * Reads a key from a private preferences file in one of two ways: the stored value as written
     * when the key is present, or otherwise through a SecuredPreferences wrapper over the same
     * file.
     */
    private static String readSecureValue(Context context, String key, boolean removeAfterRead) {
        String settingsFileName = decodeString(((byte) -encodedTable[2]), 204, (byte) -encodedTable[190]);
        decodeString(((byte) -encodedTable[2]), 204, ((byte) -encodedTable[190]));
        // Mode 0 is Context.MODE_PRIVATE, so the file can only be reached by this app.
        SharedPreferences securedSharedPreferences = context.getSharedPreferences(settingsFileName, 0);
        String result;
        if (securedSharedPreferences.contains(key)) {
            result = securedSharedPreferences.getString(key, null);
            if (result != null) {
                decodeString(encodedTable[6], 91, encodedTable[16]);
                Object[] arg = new Object[1];
                arg[0] = result;
                if (removeAfterRead) {
                    // commit writes synchronously, so the removal is on disk before the value is
                    // returned.
                    securedSharedPreferences.edit().remove(key).commit();

                }
            }
        } else {
            decodeString(((byte) -encodedTable[2]), 425, (byte) (-encodedTable[250]));
            String secureKey = decodeString(((byte) -encodedTable[2]), 425, (byte) (-encodedTable[250]));
            // The wrapper uses a decoded key; values stored under another key would not read back
            // through it.
            SecureUtility secureUtility = new SecureUtility(secureKey);
            SecuredPreferences securedPreferences = new SecuredPreferences(securedSharedPreferences, secureUtility, true);
            result = securedPreferences.getString(key, null);
            if (result != null) {
                decodeString(encodedTable[6], 443, encodedTable[6]);
                Object[] arg = new Object[1];
                arg[0] = result;

                // Removes the value through the wrapper, matching the way it was read.
                if (removeAfterRead) securedPreferences.removeValue(key);
            }
        }
        return result;
    }

    /**
     * Source bytes for decodeString; it must be filled before any decode call.
     */
    private static byte[] encodedTable;
    /**
     * Fixed constant that many call sites mask or offset to derive decodeString arguments.
     */
    private static int seedValue;
    /**
     * Rewritten on each decode step, but the returned string never depends on it.
     */
    private static int counterLast = 0;
    private static int counterBase = 1;


    static {
        // Runs at class initialization, before getInstance can return, so any decode through the
        // instance finds the table already filled.
        initEncodedTable();
        new Logger();
    }

    /**
     * Fills the table and seed value; a changed byte here alters every string decoded from the
     * affected range.
     */
    private static void initEncodedTable() {
        encodedTable = new byte[] {97, 100, -44, -22, -70, -8, 4, -3, 13, -10, 60, -75, 20, -9, -7, 61, 0, -17, 49, -37, -20, 15,
                -15, -4, 9, -12, 8, -7, 5, 28, -29, 58, -3, 7, -15, 11, -73, 0, -17, 82, -67, -5, -20, 43, -29, 40, 19,
                -80, 69, -69, -3, -6, 35, -40, -1, 45, -43, 11, -3, -12, 5, 41, 19, -80, 0, -17, 49, -37, -20, 15, -15,
                -4, 9, -12, 8, -7, 5, 28, -29, 58, -3, 7, -15, 11, -71, -15, -2, 1, -5, 54, 24, -7, -80, -6, -5, 11,
                -16, -3, 3, -5, 11, 20, -31, 6, 30, -35, -19, 11, 4, -4, 14, -27, 3, -10, -6, 14, 26, -29, 58, -3, 7,
                -15, 11, -84, 11, -16, -3, 3, -5, 11, 67, -77, 4, -22, 87, -72, -14, 1, 0, 75, -80, -3, -7, 82, -85, 12,
                0, -20, 1, 11, 67, -82, -4, 11, -3, 54, -56, -7, 3, 40, 19, -80, 0, -17, 47, -46, -1, -8, 13, -11, -8,
                32, -21, -16, 2, 1, -12, 15, -15, -55, 1, -21, 17, 48, -63, -5, 10, 0, -13, 59, -53, -9, -7, 61, -4, 9,
                -3, -9, -70, 15, -9, -7, 61, 7, -17, 1, 12, -14, -43, 2, -1, 26, -21, -13, -1, -5, -4, 34, -36, 11, -3,
                -15, -70, -8, 4, -3, 13, -10, 60, -53, -9, -7, 61, -47, 8, -16, 1, 4, 3, -70, -8, 4, -3, 13, -10, 60,
                -53, -9, -7, 61, -57, 3, -10, -5, -9, 16, -7, -1, 52, -5, -20, -3, -6, 0, -17, 46, -35, -19, 11, 4, -4,
                14, -27, 3, -10, -6, 14, 26, -29, 58, -3, 7, -15, 11, -70, -7, 3, 40, 19, -80, -70, -8, 4, -3, 13, -10,
                60, -70, 13, 51, -75, 20, -9, -7, 61, 0, -17, 34, -19, -4, -10, 8, -8, 0, 21, -21, -14, 6, 3, -11, 7,
                -8, 4, -4, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -23, -46, -1, -8, 13, -21, 2,
                -25, -2, -1, 66, -86, 3, 77, -82, -4, 1, -9, 11, 3, -3, 67, -69, -14, -1, -8, 13, -21, 2, 82, -67, -15,
                8, 66, -85, 2, -8, 1, 13, -4, 67, -75, 3, 66, -72, -5, -11, -3, -3, 10, 3, 0, -17, 46, -35, -19, 11, 4,
                -4, 14, -27, 3, -10, -6, 14, 26, -29, 58, -3, 7, -15, 11, -73, 0, -11, 7, -15, 15, -21, 13, 67, -80, 7,
                -20, 85, -70, -7, 3, 8, -6, -43, 2, -1, 76, -84, 11, -13, -1, -5, -4, 10, 3, 40, -3, -4, -1, 15, -6, 11,
                -16, -3, 3, -5, 11, 20, -31, 6, 30, -35, -19, 11, 4, -4, 14, -27, 3, -10, -6, 14, 26, -29, 58, -3, 7,
                -15, 11, -84, 11, -16, -3, 3, -5, 11, 67, -77, 4, -22, 87, -72, -14, 1, 0, 75, -85, 12, 0, -20, 1, 11,
                67, -82, -4, 11, -3, 54, -56, -7, 3, 40, 19, -80, -55, 1, -21, 17, 48, -63, -5, 10, 0, -13, 59, -75, 20,
                -9, -7, 61, -55, 1, -21, 17, 48, -63, -5, 10, 0, -13, 59, -7, -5, 11, -1, -13, -21, 10, -3, 3, -5, 11,
                -1, -29, 24, -18, 7, 9, -32, 13, -1, -3, -7, 3, -17, 10, -3, 17, -21, 13, -21, -3, -19, 11, 4, -4, 14,
                -27, 3, -10, -6, 14, 26, -29, 3, 2, -9, 11, -14, 6, 2, -8, -15, 8, -16, 1, 4, 3, 3, -12, 3, -1, 18, -10,
                -8, -9, -7, 3, -1};

        seedValue = 195;
    }

    // Rebuilds a string from the encoded table: each next char is the previous one minus the table delta minus 2.
    private static String decodeString(byte start, int offset, int lengthKey) {
        // The length is 68 minus lengthKey, so a lengthKey of 67 gives one character and 66 gives
        // two.
        byte[] table = encodedTable;
        int length = 68 - lengthKey;
        byte[] decoded = new byte[length];
        int last = length - 1;
        // The first byte is 118 minus start; for example, a start of 20 gives 98.
        int value = 118 - start;
        // Deltas are read starting four bytes past offset, one per extra character.
        int index = offset + 4;
        int position = 0;
        while (true) {
            decoded[position] = (byte) value;
            if (position == last) {
                // The hibyte-0 String constructor maps each byte to a char with a zero high byte,
                // and intern makes repeated decodes share one instance.
                return new String(decoded, 0).intern();
            }
            byte delta = table[index];
            position++;
            counterLast = (counterBase + 21) % 128;
            index++;
            // For example, with a first value of 98 and a delta of 5, the next byte is 98 - 5 - 2
            // = 91.
            value = value - delta - 2;
            counterLast = (counterBase + 97) % 128;
        }
    }

    /**
     * Relies on generic erasure: the cast to T is not checked at runtime, so a checked throwable
     * is thrown unchanged without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        //noinspection unchecked
        throw (T) t;
    }


}
