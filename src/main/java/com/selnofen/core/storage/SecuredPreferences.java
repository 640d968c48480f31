package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

/**
 * this is a wrapper of shared preferences with encryption capabilities.
 * wraps shared preferences, all data is saved encrypted
 * use this class to save data in app persistent storage
 */
public class SecuredPreferences implements ISharedPreferences {
    private static byte[] encodedStrings = null;
    /**
     * Set by initEncodedStrings; the seed | n expressions below depend on it being set before any
     * decode.
     */
    private static int seed;
    private final SharedPreferences preferences;
    private final ISecureUtility secureUtility;
    private final boolean encryptKeys;

    static {
        // Must run first: the constructors and every method index into the table.
        initEncodedStrings();
        new Logger();
    }

    /**
     * @param context     used to create shared preferences
     * @param name        shared preferences name, must not be null
     * @param secUtility  your implementation or default SecureUtility, must not be null
     * @param encryptKeys if true encrypt keys before save them on preferences
     */
    public SecuredPreferences(Context context, String name, ISecureUtility secUtility, boolean encryptKeys) {
        // Checked before getSharedPreferences, so a bad argument never opens a preferences file.
        if (secUtility == null || name == null) {
            throw new SecurePreferencesException(decodeString((byte) 54, (short) 433, encodedStrings[13]));
        }
        // MODE_PRIVATE limits the file to this app's uid.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        secureUtility = secUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * @param preferences shared preferences instance
     * @param secUtility  your implementation or default SecureUtility
     * @param encryptKeys if true encrypt keys before save them on preferences
     */
    public SecuredPreferences(SharedPreferences preferences, SecureUtility secUtility, boolean encryptKeys) {
        // This constructor does no null check; a null preferences or utility fails on the first
        // read or write.
        this.preferences = preferences;
        secureUtility = secUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * save a string encrypting it
     *
     * @param key   {@link String} the key to associate the value
     * @param value {@link String} the value to save, if null is passed throws {@link NullPointerException}
     */
    @Override
    public void putString(String key, String value) throws NullPointerException {
        // the decoded text is not used
        decodeString((byte) 37, (short) 396, encodedStrings[509]);
        // Checked before the key is encrypted, so a null value leaves storage unchanged.
        if (value == null) {
            throw new NullPointerException(decodeString((byte) 46, (short) encodedStrings[10], encodedStrings[27]));
        }

        // The key is encrypted here the same way as in containsKey, removeValue and the getters.
        // Entries are only found again if encrypt returns the same output for the same key.
        putEncrypted(encryptKeys ? secureUtility.encrypt(key) : key, value);
    }

    /**
     * save an integer encrypting it
     *
     * @param key     {@link String} the key to associate the value
     * @param integer {@link Integer} the value to save, if null is passed throws {@link NullPointerException}
     */
    @Override
    public void putInt(String key, Integer integer) throws NullPointerException {
        decodeString(encodedStrings[306], (short) encodedStrings[1], encodedStrings[509]);
        if (integer == null) {
            throw new NullPointerException(decodeString((byte) 46, (short) encodedStrings[10], encodedStrings[27]));
        }

        putEncrypted(encryptKeys ? secureUtility.encrypt(key) : key, String.valueOf(integer));
    }

    /**
     * save a boolean encrypting it
     *
     * @param key  {@link String} the key to associate the value
     * @param bool {@link Boolean} the value to save, if null is passed throws {@link NullPointerException}
     */
    @Override
    public void putBoolean(String key, Boolean bool) throws NullPointerException {
        decodeString(encodedStrings[566], (short) (seed | 0x1e2), encodedStrings[509]);
        if (bool == null) {
            throw new NullPointerException(decodeString((byte) 46, (short) encodedStrings[10], encodedStrings[27]));
        }

        putEncrypted(encryptKeys ? secureUtility.encrypt(key) : key, String.valueOf(bool));
    }

    /**
     * save a long encrypting it
     *
     * @param key   {@link String} the key to associate the value
     * @param value {@link Long} the value to save, if null is passed throws {@link NullPointerException}
     */
    @Override
    public void putLong(String key, Long value) throws NullPointerException {
        decodeString((byte) -encodedStrings[11], (short) 332, encodedStrings[509]);
        if (value == null) {
            throw new NullPointerException(decodeString((byte) 46, (short) encodedStrings[10], encodedStrings[27]));
        }

        putEncrypted(encryptKeys ? secureUtility.encrypt(key) : key, String.valueOf(value));
    }

    /**
     * save a double encrypting it
     *
     * @param key   {@link String} the key to associate the value
     * @param value {@link Double} the value to save, if null is passed throws {@link NullPointerException}
     */
    @Override
    public void putDouble(String key, Double value) throws NullPointerException {
        decodeString((byte) (seed | 7), (short) 261, encodedStrings[509]);
        if (value == null) {
            throw new NullPointerException(decodeString((byte) 46, (short) encodedStrings[10], encodedStrings[27]));
        }

        putEncrypted(encryptKeys ? secureUtility.encrypt(key) : key, String.valueOf(value));
    }


    @Override
    public boolean containsKey(String key) {
        // Looks up the transformed key, so with encryptKeys on, a key stored in plain text by
        // other code is not seen.
        return preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key);
    }

    @Override
    public void removeValue(String key) {
        // commit writes synchronously; its boolean result is ignored.
        preferences.edit().remove(encryptKeys ? this.secureUtility.encrypt(key) : key).commit();
    }

    /**
     * get a string, encrypted in shared preferences.
     * a {@link SecurePreferencesException} or {@link NullPointerException} thrown during decryption is rethrown,
     * any other decryption failure returns <i>defaultValue</i>.
     * If values is not present return <i>defaultValue</i>
     *
     * @param key          the key associated to value
     * @param defaultValue if given key have no associated value it will be returned
     * @return a decrypted string
     */
    @Override
    public String getString(String key, String defaultValue) throws SecurePreferencesException {
        decodeString((byte) (seed | 7), (short) 225, encodedStrings[509]);
        if (preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key)) {
            // The default given here is never returned, since contains was true just above; the
            // key is encrypted a second time for this lookup.
            String encryptedValue = preferences.getString(encryptKeys ? this.secureUtility.encrypt(key) : key, defaultValue);

            try {
                // A value that decrypt cannot handle falls to the handlers below. Only
                // SecurePreferencesException and NullPointerException reach the caller.
                return secureUtility.decrypt(encryptedValue);
            } catch (SecurePreferencesException e) {
                // The catch order matters: these two types must come before Throwable, or they
                // would be swallowed and turned into defaultValue.
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[92], (short) 163, (short) 37);
                throw e;
            }catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[92], (short) 163, (short) 37);
                throw e;
            } catch (Throwable e) {
                // Everything else, errors included, is reported and answered with defaultValue.
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[92], (short) 163, (short) 37);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * get an integer, encrypted in shared preferences.
     * a {@link SecurePreferencesException} or {@link NullPointerException} thrown during decryption is rethrown,
     * any other decryption failure returns <i>defaultValue</i>.
     * If values is not present return <i>defaultValue</i>
     *
     * @param key          the key associated to value
     * @param defaultValue if given key have no associated value it will be returned
     * @return a decrypted integer
     */
    @Override
    public Integer getInt(String key, Integer defaultValue) throws SecurePreferencesException {
        byte offset = encodedStrings[306];
        decodeString(offset, (short) (offset | 0x14), encodedStrings[509]);
        if (preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key)) {
            // String.valueOf(defaultValue) gives "null" for a null default, but it is not used
            // because the key is known to exist.
            String encryptedValue = preferences.getString(encryptKeys ? this.secureUtility.encrypt(key) : key, String.valueOf(defaultValue));

            try {
                // A decrypted text that is not a decimal int raises NumberFormatException, which
                // the Throwable handler turns into defaultValue.
                return Integer.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[421], (short) encodedStrings[135], (short) 37);
                throw e;
            }catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[421], (short) encodedStrings[135], (short) 37);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(encodedStrings[421], (short) encodedStrings[135], (short) 37);
                // defaultValue may be null, so callers that unbox the result must allow for it.
                return defaultValue;
            }

        } else {
            return defaultValue;
        }
    }

    /**
     * get a boolean, encrypted in shared preferences.
     * a {@link SecurePreferencesException} or {@link NullPointerException} thrown during decryption is rethrown,
     * any other decryption failure returns <i>defaultValue</i>.
     * If values is not present return <i>defaultValue</i>
     *
     * @param key          the key associated to value
     * @param defaultValue if given key have no associated value it will be returned
     * @return a decrypted boolean
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) throws SecurePreferencesException {
        decodeString(encodedStrings[566], (short) 298, encodedStrings[509]);
        if (preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key)) {
            String encryptedValue = preferences.getString(encryptKeys ? this.secureUtility.encrypt(key) : key, String.valueOf(defaultValue));

            try {
                // Boolean.valueOf never throws: any text other than "true" in any case, including
                // null, gives false, not defaultValue.
                return Boolean.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[92] - 1), (short) 137, (short) 37);
                throw e;
            }catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[92] - 1), (short) 137, (short) 37);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[92] - 1), (short) 137, (short) 37);
                return defaultValue;
            }

        } else {
            return defaultValue;
        }
    }

    /**
     * get a long, encrypted in shared preferences.
     * a {@link SecurePreferencesException} or {@link NullPointerException} thrown during decryption is rethrown,
     * any other decryption failure returns <i>defaultValue</i>.
     * If values is not present return <i>defaultValue</i>
     *
     * @param key          the key associated to value
     * @param defaultValue if given key have no associated value it will be returned
     * @return a decrypted long
     */
    @Override
    public Long getLong(String key, Long defaultValue) throws SecurePreferencesException {
        decodeString((byte) -encodedStrings[11], (short) 366, encodedStrings[509]);
        if (preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key)) {
            String encryptedValue = preferences.getString(encryptKeys ? this.secureUtility.encrypt(key) : key, String.valueOf(defaultValue));

            try {
                // Text out of long range or not numeric gives defaultValue through the Throwable
                // handler.
                return Long.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[421] - 1), (short) 420, (short) 37);
                throw e;
            }catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[421] - 1), (short) 420, (short) 37);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (encodedStrings[421] - 1), (short) 420, (short) 37);
                return defaultValue;
            }

        } else {
            return defaultValue;
        }
    }

    /**
     * get a double, encrypted in shared preferences.
     * any decryption failure returns <i>defaultValue</i>.
     * If values is not present return <i>defaultValue</i>
     *
     * @param key          the key associated to value
     * @param defaultValue if given key have no associated value it will be returned
     * @return a decrypted double
     */
    @Override
    public Double getDouble(String key, Double defaultValue) {
        decodeString((byte) (seed | 7), (short) 469, encodedStrings[509]);
        if (preferences.contains(encryptKeys ? this.secureUtility.encrypt(key) : key)) {
            String encryptedValue = preferences.getString(encryptKeys ? this.secureUtility.encrypt(key) : key, String.valueOf(defaultValue));

            try {
                // Unlike the other getters, this one catches everything, including
                // SecurePreferencesException and NullPointerException, and never rethrows.
                return Double.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                byte offset = encodedStrings[92];
                short start = (short) (offset | 0x94);
                decodeString(offset, start, (byte) (start & 0x67));
                return defaultValue;
            }

        } else {
            return defaultValue;
        }
    }


    @Override
    public void clear() {
        byte offset = encodedStrings[13];
        decodeString(offset, (short) offset, encodedStrings[509]);
        // Removes every entry in this preferences file, including ones not written through this
        // class.
        preferences.edit().clear().commit();
    }


    /**
     * Only the value is encrypted here; the caller has already chosen the plain or encrypted key.
     */
    private void putEncrypted(String key, String value) throws SecurePreferencesException {
        // Encryption happens before the editor opens, so a failing encrypt leaves storage
        // unchanged.
        String valueE = secureUtility.encrypt(value);
        preferences.edit().putString(key, valueE).commit();
    }

    /**
     * decodes a string kept in the encoded table
     */
    private static String decodeString(byte length, short start, short first) {
        // Builds 68 - length bytes. The first is first + 66, and each next one subtracts the next
        // table entry and adds 1, reading from index 510 - start.
        byte[] data = encodedStrings;
        int size = 68 - length;
        byte[] result = new byte[size];
        int value = first + 66;
        int index = 510 - start;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            result[pos] = (byte) value;
            if (next == size) {
                // Hibyte 0 maps each byte to one char in the range 0 to 255.
                return new String(result, 0).intern();
            }
            value = value - data[index] + 1;
            index++;
            pos = next;
        }
    }

    private static void initEncodedStrings() {
        encodedStrings = new byte[]{50, 110, 16, 9, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -65, -4,
                2, 51, -44, 1, 4, 8, 5, -12, 71, 0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0,
                2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14, 49, -42, -5, 20, -9, 8, 62, 0, 10, -12, 14, -74, 7, -19,
                64, -30, -2, 69, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 3, -14, 41, -34, 2, 8, 64, 0, 10, -12, 14,
                -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14,
                -8, 12, -1, -13, 70, -65, -4, 2, 77, 0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33,
                14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14, 41, -34, 2, 8, 64, 0, 10, -12, 14, -74, 7, -19, 64,
                -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -65, -4, 2, 41, -34, 2, 8, 64,
                0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70,
                -56, 3, -14, 51, -44, 1, 4, 8, 5, -12, 71, 0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21,
                -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -65, -4, 2, 49, -42, -5, 20, -9, 8, 62, 0, 10, -12, 14,
                -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14,
                34, -32, 3, 10, -4, 8, 64, 0, 10, -12, 14, -74, 7, -19, 64, 3, -14, 49, -42, -5, 20, -9, 8, 62, 0, 10,
                -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, 3, -14, 34, -32, 3, 10, -4, 8, 64, 0, 10,
                -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, 3, -14, 51, -44, 1, 4, 8, 5, -12, 71, 0,
                10, -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, -17, 3, -17, 4, 14, 2, 21, -33, 14,
                0, 2, -12, 14, -8, 12, -1, -13, 70, -65, -4, 2, 44, -36, -5, 77, 0, 10, -12, 14, -74, 7, -19, 64, 3,
                -14, 44, -36, -5, 77, 0, 10, -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, -17, 3, -17,
                4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14, 44, -36, -5, 77, 0, 10, -12, 14,
                -74, 7, -19, 64, -29, -12, 1, 0, -4, 85, -82, 19, -20, 18, 70, -45, -38, 10, 1, 77, -53, -10, -10, -8,
                17, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -52, -8, 8, 5, -16, 75, 0,
                10, -12, 14, -81, 14, -7, -1, -6, 18, 70, -64, -10, 1, 77, -85, 22, -10, -8, 17, -13, 84, -69, -11, 4,
                3, 78, -83, 13, 4, 70, -76, 30, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13};
        // Assigned after the table, inside the same static initializer, so it is set before any
        // method runs.
        seed = 24;
    }
}
