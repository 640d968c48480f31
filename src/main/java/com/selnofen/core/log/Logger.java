/*
 * Checks each log call against a shared static level and enabled flag, and sends formatted
 * messages to two logging methods that are looked up by reflection when the class loads. A static
 * initializer rebuilds a class name with decode() and stores its three-parameter methods matching
 * two decoded names in errorLogMethod and userLogMethod. error() and user() join the buildPrefix()
 * result, a decoded separator and the formatted message. They then invoke the matching method
 * statically, passing the instance tag, or the global tag when that is null. Level, enabled flag
 * and global tag are shared by every instance; only the tag is per instance.
 */
package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger {

    /**
     * Severities run from VERBOSE 2 to ASSERT 7. A method proceeds only when level is at or below
     * its own value, so raising level silences the lower ones.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    // Encoded table that decode() reads its strings from
    private static final byte[] data = {60, 124, 101, -49, -78, 57, 21, -78, -35, 8, 0, 2, -13, -51, 21, -2, -11, -4, 11,
            -6, 1, 78, -73, -5, 78, -44, -35, 8, 0, 2, -13, -44, -3, 13, 69, -53, -31, 11, -3, -7, -35, 8, 0, 2, -13,
            68, -57, 2, -15, 49, -30, -11, 0, 3, -5, 7, 36, -41, 11, -18, 0, 75, -1, 9, -13, 13, -71, -8, -5, 84, -83,
            11, -7, -3, -2, 84, -83, -1, 19, -2, -8, -9, 2, 17, -2, -2, -13, 10, -14, 3, 6, 5, 54, -71, 1, 11, -3, -78,
            57, -27, -25, 3, -3, -1, -8, 9, 43, -41, 11, -18, 0, -30, -13, 0, -1, -5, 84, -76, -3, 14, -3, 68, -44,
            -35, 8, -12, 83, -26, -30, -35, 8, -13, 13};
    /**
     * Used only as a bitwise AND operand when computing decode() arguments.
     */
    private static final int keyMask = 223;

    private String tag = null;
    /**
     * This is built once at class load, after data, because static initializers run in textual
     * order and decode() reads data. It is used whenever an instance's tag is null.
     */
    private static String globalTag = decode((short) (data[2] + 1), (byte) ((data[2] + 1) & 0xbf),
            (byte) (((data[2] + 1) & 0xbf) - 1));
    /**
     * The default VERBOSE lets every severity check pass.
     */
    private static int level = VERBOSE;
    /**
     * This is private and is not reassigned in this class, so it stays true.
     */
    private static boolean enabled = true;
    /**
     * These stay null if the lookup fails or finds no match. A later invoke then throws
     * NullPointerException, which error() and user() catch and report.
     */
    private static Method errorLogMethod;
    private static Method userLogMethod;

    static {

        try {

            // The full class name is two decoded pieces joined. getMethods() returns public
            // methods, including inherited ones.
            Method[] methods = Class.forName(decode((short) 47, data[9], (byte) -data[8])
                    + decode((short) data[91], (byte) (data[0] - 1), data[106])).getMethods();

            for (Method method : methods) {

                // Both are invoked with three arguments (tag, message, throwable), so only that
                // overload of each is taken, whatever order getMethods lists them in.
                if (method.getParameterTypes().length != 3) {
                    continue;
                }
                // Because of the else-if, one method fills at most one of the two fields. A later
                // match of the same name overwrites an earlier one.
                if (decode((short) data[11], (byte) -data[17],
                        (byte) (-data[17] | 0x2a)).equals(method.getName())) {
                    errorLogMethod = method;
                } else if (decode((short) data[11], data[10],
                        (byte) (data[10] | 0x2e)).equals(method.getName())) {
                    userLogMethod = method;
                }

            }

        } catch (Throwable e) {
            // The failure is reported, not propagated, so Logger still loads, with both method
            // fields left null.
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }

    }

    public Logger() {
    }

    /**
     * A null tag here falls back to globalTag at call time.
     */
    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Affects every instance whose own tag is null.
     */
    public static void setGlobalDefaultTag(String tag) {
        Logger.globalTag = tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Out-of-range values are silently ignored; for example, setLevel(1) or setLevel(8) leaves
     * level unchanged.
     */
    public static void setLevel(int level) {
        if (level >= VERBOSE && level <= ASSERT) {
            Logger.level = level;
        }
    }

    @Override
    public int currentLevel() {
        return level;
    }

    @Override
    public void v(String msg, Object... args) {
        if (enabled) {
            if (level <= VERBOSE) {
                buildPrefix();
            }
        }
    }

    @Override
    public void d(String msg, Object... args) {
        if (enabled) {
            if (level <= DEBUG) {
                buildPrefix();
            }
        }
    }

    @Override
    public void i(String msg, Object... args) {
        if (enabled) {
            if (level <= INFO) {
                buildPrefix();
            }
        }
    }

    @Override
    public void w(String msg, Object... args) {
        if (enabled) {
            if (level <= WARN) {
                buildPrefix();
            }
        }
    }

    @Override
    public void e(String msg, Object... args) {
        if (enabled) {
            if (level <= ERROR) {
                buildPrefix();
            }
        }
    }

    /**
     * level is at most ASSERT for any value setLevel accepts, so only enabled gates this call.
     */
    @Override
    public void error(String msg, Object... args) {
        if (enabled) {
            if (level <= ASSERT) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(buildPrefix());
                stringBuilder.append(decode((short) data[11], (byte) -data[22],
                        (byte) -data[25]));
                // msg is a format pattern. A '%' specifier without a matching argument throws
                // here, outside the try, so the exception reaches the caller.
                stringBuilder.append(String.format(Locale.US, msg, args));

                try {

                    // The null receiver means the target must be static. The trailing null fills
                    // the third, throwable parameter.
                    errorLogMethod.invoke(null, tag != null ? tag : globalTag, stringBuilder.toString(), null);

                } catch (Throwable e) {
                    CaughtExceptionManager.handleException(e);
                    e.getMessage();
                }
            }
        }
    }

    @Override
    public void e(Throwable e, String msg, Object... args) {
        if (enabled) {
            if (level <= ERROR) {
                buildPrefix();
            }
        }
    }

    @Override
    public void e(Throwable e) {
        if (enabled) {
            if (level <= ERROR) {
                buildPrefix();
            }
        }
    }

    @Override
    public void s(String msg, Object... args) {
        if (enabled) {
            if (level <= ASSERT) {
                buildPrefix();
            }
        }
    }

    @Override
    public void x(String msg, Object... args) {
        if (enabled) {
            if (level <= ASSERT) {
                buildPrefix();
            }
        }
    }

    @Override
    public void user(String msg, Object... args) {
        // Same steps as error(), but sent through userLogMethod.
        if (enabled) {
            if (level <= ASSERT) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(buildPrefix());
                stringBuilder.append(decode((short) data[11], (byte) -data[22],
                        (byte) -data[25]));
                stringBuilder.append(String.format(Locale.US, msg, args));

                try {

                    userLogMethod.invoke(null, tag != null ? tag : globalTag, stringBuilder.toString(), null);

                } catch (Throwable e) {
                    CaughtExceptionManager.handleException(e);
                    e.getMessage();
                }
            }
        }
    }

    @Override
    public String getLogLine() {

        StackTraceElement stackTraceElement;
        String filename;
        int line;

        try {
            // Index 0 is getStackTrace and 1 is getLogLine, so 4 is two frames above the direct
            // caller. A shorter stack throws, which is caught, and the method returns an empty
            // string.
            stackTraceElement = Thread.currentThread().getStackTrace()[4];
            filename = stackTraceElement.getFileName();
            line = stackTraceElement.getLineNumber();

            StringBuilder strBuilder = new StringBuilder();
            // The file name and line number are wrapped between three decoded pieces. A frame
            // without a source file appends "null".
            strBuilder.append(decode((short) data[11], (byte) (keyMask & 0x161),
                    (short) 46));
            strBuilder.append(filename);
            strBuilder.append(decode((short) data[10], (byte) (data[10] | 0x2f),
                    (byte) ((data[10] | 0x2f) - 1)));
            strBuilder.append(line);
            strBuilder.append(decode((short) data[11], (byte) (keyMask & 0x160),
                    (short) 46));

            return strBuilder.toString();

        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }

        return "";
    }

    /**
     * Builds the prefix to be displayed at the beginning of the log.
     */
    private static String buildPrefix() {

        try {
            // Fallback pattern that takes only the thread name.
            final String formatString = decode((short) data[56],
                    data[45], (short) 32);

            final String threadName = Thread.currentThread().getName();
            final String className;

            try {
                StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
                // This guards index 4, as in getLogLine. A shorter stack reports the current trace
                // and uses the thread-only pattern.
                if (stacks.length >= 5) {
                    className = stacks[4].getClassName();
                } else {
                    String msg = Utility.getCurrentStacktrace(Thread.currentThread());
                    CaughtExceptionManager.handleException(new Exception(msg));
                    return String.format(Locale.ENGLISH, formatString, threadName);
                }
            } catch (Exception e) {
                CaughtExceptionManager.handleException(e);
                return String.format(Locale.ENGLISH, formatString, threadName);
            }

            // Full pattern with two arguments: thread name, then the class name of the frame at
            // index 4.
            return String.format(Locale.ENGLISH, decode((short) (keyMask & 0x3a1),
                    data[45], (byte) (data[106] - 1)), threadName,
                    className);

        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
        }

        // Reached only if an exception skipped both earlier returns. It rebuilds the thread-only
        // prefix.
        return String.format(Locale.ENGLISH, decode((short) data[56],
                data[45], (short) 32), Thread.currentThread().getName());
    }

    /** Rebuilds a string of (47 - shift) characters from the encoded table. */
    private static String decode(short start, byte seed, short shift) {
        // Length is 47 - shift; for example, shift 32 gives 15 bytes. shift must be below 47,
        // because bytes[0] is written before the length is checked.
        byte[] bytes = new byte[47 - shift];
        // The first byte is 105 - seed. Each following byte subtracts the next data entry,
        // starting at index 133 - start, so that index plus length - 2 must stay inside data.
        for (int i = 133 - start, h = 0, key = 105 - seed; ; ) {
            bytes[h] = (byte) key;
            // Uses the String(byte[], int) constructor with high byte 0, so each byte becomes one
            // char. The result is interned, so repeated decodes of the same string share one
            // instance.
            if (++h == bytes.length) return new String(bytes, 0).intern();
            key -= data[i];
            i++;
        }
    }
}
