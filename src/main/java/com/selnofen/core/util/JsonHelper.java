/*
 * Converts a Map into a JSONObject, turning nested values into forms JSONObject can hold. toJSON
 * copies each entry under its key's toString after passing the value through wrap; wrap calls back
 * into toJSON for nested maps and into itself for each element of an Iterable, so nested
 * structures convert depth first. JSON types, boxed primitives and strings pass through unchanged,
 * and null becomes null. Other objects become their toString only when their package name starts
 * with the prefix decodeString builds from stringTable; otherwise, or when a nested conversion
 * fails, they become null.
 */
package com.selnofen.core.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Source of the package prefix used in wrap; changing these entries changes which classes wrap
     * keeps as text.
     */
    private static final byte[] stringTable = new byte[] {91, -48, -66, -90, -6, -36, 6, 36};

    /**
     * map must be non-null, and a null key throws NullPointerException at toString. Keys whose
     * toString texts match overwrite each other, the later one in iteration order winning.
     * JSONObject.put with a null value removes the key, so entries that wrap to null are left out,
     * and a NaN or infinite Double throws JSONException here.
     */
    public static JSONObject toJSON(Map map) throws JSONException, OutOfMemoryError {

        JSONObject jsonObject = new JSONObject();
        Set keys = map.keySet();
        for (Object key : keys) {
            String name = key.toString();
            // wrap never throws for nested maps or iterables; their failures become null values
            // instead.
            Object value = wrap(map.get(key));
            jsonObject.put(name, value);
        }
        return jsonObject;
    }

    private static Object wrap(Object o) {
        Object object = null;

        // Each switch turns a type test into a case number; numbers with no matching case fall to
        // the next test, and break done leaves all the nesting once a value is chosen.
        done:
        switch (o == null ? 85 : 44) {
            case 44:
                switch (!(o instanceof JSONArray) ? 0 : 1) {
                    case 0:
                        switch (o instanceof JSONObject ? 72 : 58) {
                            case 58:
                                // JSONObject.NULL equals null, so it is kept as is and still
                                // serializes as JSON null.
                                switch (o.equals(null) ? 41 : 83) {
                                    case 83:
                                        switch (o instanceof Iterable ? 0 : 28) {
                                            case 28:
                                                switch (o instanceof Map ? 45 : 17) {
                                                    case 17:
                                                        // From here to Short, each boxed primitive is
                                                        // returned unchanged; a failed test has no matching
                                                        // case and falls to the next switch.
                                                        switch (!(o instanceof Boolean) ? 15 : 86) {
                                                            case 86:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Byte) ? 0 : 1) {
                                                            case 1:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Character) ? 0 : 1) {
                                                            case 1:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Double) ? 48 : 26) {
                                                            case 26:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Float) ? 2 : 81) {
                                                            case 81:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Integer) ? 0 : 1) {
                                                            case 1:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Long) ? 0 : 1) {
                                                            case 1:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof Short) ? 0 : 1) {
                                                            case 1:
                                                                object = o;
                                                                break done;
                                                        }

                                                        switch (!(o instanceof String) ? 1 : 0) {
                                                            case 1:
                                                                // other objects are kept as text only when their package matches the prefix
                                                                try {

                                                                    // getPackage can return null, for example for a
                                                                    // class in the default package; the resulting
                                                                    // NullPointerException is caught and the value
                                                                    // becomes null. decodeString runs on every such call
                                                                    // and always yields the same prefix.
                                                                    switch (o.getClass().getPackage().getName().startsWith(
                                                                            decodeString().intern()) ? 3 : 81) {
                                                                        case 81:
                                                                            object = null;
                                                                            break;

                                                                        default:
                                                                            object = o.toString();
                                                                            break;
                                                                    }
                                                                } catch (Exception e) {
                                                                    object = null;
                                                                }

                                                                break;

                                                            default:
                                                                // Strings are kept unchanged.
                                                                object = o;
                                                                break;
                                                        }

                                                        break;

                                                    default:
                                                        // A nested map recurses through toJSON; an exception
                                                        // from any value inside drops the whole nested map
                                                        // to null, not just that entry.
                                                        try {
                                                            object = toJSON((Map) o);

                                                        } catch (Exception e) {
                                                            object = null;
                                                        }

                                                        break;
                                                }

                                                break;

                                            default:
                                                // The array is created first and filled in place; if
                                                // iteration or a put fails, object becomes null and
                                                // the elements already added are discarded.
                                                JSONArray ring = new JSONArray();
                                                object = ring;

                                                try {
                                                    Iterator iterator = ((Iterable) o).iterator();

                                                    for (; iterator.hasNext();) {
                                                        // Each element goes through wrap, so maps and lists
                                                        // inside the collection convert recursively.
                                                        Object toJSONOb = wrap(iterator.next());

                                                        ring.put(toJSONOb);
                                                    }
                                                } catch (Exception e) {
                                                    object = null;
                                                }

                                                break;
                                        }

                                        break;

                                    default:
                                        object = o;
                                        break;
                                }

                                break;

                            default:
                                object = o;
                        }
                        break;

                    default:
                        object = o;
                }

                break;

            default:
                // null input maps to null, which in toJSON removes the key rather than storing
                // JSON null.
                object = null;
        }

        return object;
    }

    /**
     * Builds a fixed five-char string that depends only on stringTable, so every call returns the
     * same prefix.
     */
    private static String decodeString() {
        // j holds the current char value, starting at 106 for the first char.
        int j = 106;
        byte[] encryptedData = stringTable;
        byte[] decryptedData = new byte[5];
        int to = decryptedData.length - 1;
        int k = 0;
        int l = 4;

        do {
            // The cast keeps only the low 8 bits of j.
            decryptedData[k] = (byte) j;
            if (k == to) {
                break;
            } else {
                // Each next char is the previous one minus (stringTable[l] + 15), reading entries 4
                // to 7.
                j = j + (-encryptedData[l]) - 15;
            }
            k++;
            l++;
        } while (true);
        // The hibyte constructor with 0 maps each byte to the char with the same unsigned value, 0
        // to 255.
        return new String(decryptedData, 0);
    }
}
