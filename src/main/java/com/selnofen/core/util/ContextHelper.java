package com.selnofen.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

@SuppressWarnings("NullableProblems")
/**
 * Wrapper of Context class
 */
public final class ContextHelper implements IContext {

    private static int seed = 189;
    private static final byte[] stringTable = new byte[] {49, 7, 16, 90, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52,
            -7, -14, 7, -27, -4, -6, -23, 25, -46, -2, -9, 7, -16, 18, -26, -21, -12, 5, -2, -10, -10, -25, 3, -21, 5, -19, -13};
    private ContextWrapper contextWrapper;
    private ActivityManager activityManager;

    public ContextHelper(Context context) {
        try {
            // Keeps the application context, not the given one, so holding this helper does not
            // pin an activity.
            contextWrapper = new ContextWrapper(context.getApplicationContext());
            // Derived from the fixed seed value, so the name argument is the same on every
            // construction.
            byte mask = (byte) (seed & 0x66);
            byte low = (byte) (seed & 3);
            String serviceName = decodeString(mask, low, (byte) (low - 1)).intern();
            Object object;
            try {
                byte b = (byte) (stringTable[8] + 1);
                byte a = (byte) -b;
                // The method name and class name are both built from stringTable; editing the array
                // breaks the lookup.
                String methodName = decodeString((byte) -stringTable[4], (short) 0, (short) 8).intern();
                Class<?> contextClass = Class.forName(decodeString(b, a, (byte) (a | 0x0e)).intern());
                Method method = contextClass.getMethod(methodName, String.class);
                Object[] args = new Object[] {serviceName};
                // Invoked on the given context, not on the wrapper stored above.
                object = method.invoke(context, args);
            } catch (Throwable e) {
                // surface the exception raised by the reflectively invoked method
                throw e.getCause();
            }

            activityManager = (ActivityManager) object;

        } catch (Throwable e) {
            // rethrow never returns; the throw keeps the compiler satisfied that the constructor
            // ends here.
            throw rethrow(e);
        }
    }

    @Override
    public final ContextWrapper getContext() {
        return contextWrapper;
    }

    @Override
    public final ActivityManager getActivityManager() {
        return activityManager;
    }

    @Override
    public final PackageManager getPackageManager() {
        return contextWrapper.getPackageManager();
    }

    private static String decodeString(byte tableOffset, short firstCharKey, short lengthKey) {
        byte[] encryptedData = stringTable;
        // Output length is lengthKey + 8 and reading starts at tableOffset + 5, so the pair must keep k inside
        // stringTable.
        byte[] decryptedData = new byte[0 + (lengthKey + 8)];
        int to = decryptedData.length - 1;
        int j = 0;
        int k = tableOffset + 5;
        // Starting value falls by 6 for each unit of firstCharKey; each next char subtracts (stringTable[k] + 8).
        int iv = 103 - firstCharKey * 6;

        do { decryptedData[j] = (byte) iv;
        if (j == to) { break; } else { iv -= (encryptedData[k] + 8); }++j; ++k; } while (true);
        return new String(decryptedData, 0);
    }

    // Throws any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
