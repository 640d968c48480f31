package com.branevel;

import com.selnofen.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A {@link ConfigReader} implementation backed by a map of values.
 */
final class ConfigNode implements ConfigReader, Serializable {
  private Map         values;
  /**
   * Held weakly so a child does not keep its parent alive; once the parent is collected, get() on
   * this reference returns null.
   */
  private WeakReference<ConfigReader> parent;

  ConfigNode(final Map values, final ConfigNode parent) {
    if (values == null)  {
      // A null map is rejected here, so every other method can read values without a null check.
      throw new NullPointerException(decodeString(encodedTable[30], encodedTable[62], (short)encodedTable[90]));
    }

    this.values = values;
    // A null parent leaves the field null, and relinkChildren treats such a child as having no
    // parent to re-point.
    if (parent != null) {
      this.parent = new WeakReference<>(parent);
    }
  }

  /**
   * Verify that the given key is not null.
   *
   * @param key parameter
   * @throws NullPointerException if key is null
   */
  private static void checkKey(String key) throws NullPointerException {
    switch (key == null ? 79 : 59) {
      case 59:
        break;
      default:
        byte offset = encodedTable[90];
        throw new NullPointerException(decodeString(31, offset, (short)(offset | 0xfa)));
    }
  }

  /**
   * Get string value for given key; non-string values are converted with {@link String#valueOf(Object)}.
   *
   * @throws NullPointerException if key is null
   */
  @Override
  public final String getString(String key) throws NullPointerException  {
    decodeString((byte)(encodedTable[31+12] - 1), encodedTable[62], (short)(baseOffset + 1));
    checkKey(key);

    Object value = values.get(key);
    if (value instanceof String) {
      lastIndex = (index + 7) % 128;
      return (String) value;
    }

    // String.valueOf(null) returns the four-character text "null", so a missing key yields that
    // text rather than a null reference.
    return String.valueOf(value);
  }

  /**
   * Get integer value for given key.
   *
   * @throws NullPointerException if key is null
   * @return integer value or null if key is not found
   */
  @Override
  public final Integer getInteger(String key) throws NullPointerException {
    decodeString(encodedTable[21], encodedTable[62], (short)133);
    checkKey(key);
    // A stored value that is not a Number fails this cast with ClassCastException.
    Number number = (Number) values.get(key);
    switch (number != null ? 38 : 44) {
      case 38:
        break;
      default:
        lastIndex = (index + 105) % 128;
        return null;
    }
    switch (number instanceof Integer ? 44 : 87) {
      case 44:
        return (Integer) number;
      default:
        // Narrowing truncates: a Long 4294967297 gives 1 and a Double 2.9 gives 2.
        return number.intValue();
    }
  }

  /**
   * Get boolean value for given key.
   *
   * @throws NullPointerException if key is null
   * @throws ClassCastException if a string value cannot be read as a boolean
   * @return boolean value; string values such as "true" are accepted too. If the key is not included, null is returned.
   */
  @Override
  public final Boolean getBoolean(String key) throws NullPointerException {
    byte offset = encodedTable[5];
    byte offsetStart = encodedTable[62];
    decodeString(offset, offsetStart, (short)(offsetStart | 0x24));
    checkKey(key);

    Object value = values.get(key);
    switch (value instanceof String ? 34 : 56) {
      case 56:
        // A missing key returns null; any other non-String value that is not a Boolean fails the
        // cast with ClassCastException.
        return (Boolean) value;
      default:
        lastIndex = (index + 85) % 128;
        String text = (String) value;
        // Boolean.valueOf ignores case, so "TRUE" and "True" both give true.
        Boolean result = Boolean.valueOf(text);
        if (result.booleanValue()) {
          return result;
        }
        // Other text is accepted only when it matches this string ignoring case, and the result is
        // then false.
        if (text.equalsIgnoreCase(decodeString((byte)-encodedTable[239], encodedTable[16], (short)267))) {
          return result;
        }
        index = (lastIndex + 61) % 128;
        throw new ClassCastException();
    }
  }

  @Override
  public final TreeSet keys() {
    // A fresh sorted copy on every call, so changes to it never reach the map; keys must be
    // mutually comparable or the TreeSet throws ClassCastException.
    return new TreeSet<>(values.keySet());
  }

  /**
   * Test if value is specified for given key.
   *
   * @param key key
   * @return boolean
   */
  @Override
  public final boolean hasValue(String key)  {
    // A key mapped to null counts as absent, the same as a key that was never stored.
    return values.containsKey(key) && values.get(key) != null;
  }

  /**
   * Get long value for given key.
   *
   * @throws NullPointerException if key is null
   * @return long value or null if key is not found
   */
  @Override
  public final Long getLong(String key) throws NullPointerException {
    byte offset = encodedTable[207];
    byte offsetStart = encodedTable[62];
    decodeString(offset, offsetStart, (short)(offsetStart + 2));
    checkKey(key);
    Number number = (Number) values.get(key);
    switch (number != null ? 1 : 60) {
      case 1:
        break;
      default:
        return null;
    }
    switch (number instanceof Long ? 1 : 0) {
      case 1:
        return (Long) number;
      default:
        // Narrowing truncates toward zero, so a Double 2.9 gives 2.
        return number.longValue();
    }
  }

  /**
   * Get double value for given key.
   *
   * @throws NullPointerException if key is null
   * @return double value; if the key is not included, null is returned.  
   */
  @Override
  public final Double getDouble(String key) throws NullPointerException {
    decodeString((byte)(encodedTable[31+12] - 1), encodedTable[62], (short)214);
    checkKey(key);
    Number number = (Number) values.get(key);
    switch (number != null ? 1 : 0) {
      case 1:
        break;
      default:
        index = (lastIndex + 99) % 128;
        return null;
    }
    switch (number instanceof Double ? 33 : 44) {
      case 33:
        index = (lastIndex + 79) % 128;
        return (Double) number;
      default:
        return number.doubleValue();
    }
  }

  /**
   * Get list of ConfigReaders for given key.
   *
   * @throws NullPointerException if key is null
   * @return list of ConfigReaders; if the key is not included, null is returned.  
   */
  @Override
  public final List<ConfigReader> getList(String key) throws NullPointerException {
    decodeString(encodedTable[90], encodedTable[62], (short)166);
    checkKey(key);
    // The cast does not check element types, so a list of other objects fails only when an element
    // is later read as a ConfigReader.
    return (List<ConfigReader>) values.get(key);
  }

  /**
   * Get ConfigReader for given key.
   *
   * @param key key
   * @throws NullPointerException if key is null
   * @return ConfigReader; if the key is not included, null is returned.  
   */
  @Override
  public final ConfigReader getNode(String key) throws NullPointerException {
    decodeString((byte)encodedTable[(('\f' << 6) | 12) & 62], (byte)encodedTable[(('>' << 1) | 62) & 62], (short)271);
    checkKey(key);
    // A stored value that is not a ConfigReader fails this cast with ClassCastException.
    return (ConfigReader) values.get(key);
  }

  @Override
  public final boolean equals(Object object) {
    switch (object == this ? 38 : 94) {
      case 38:
        return true;
    }

    switch ((object instanceof ConfigNode) ? 1 : 0) {
      case 0:
        return false;
    }

    ConfigNode otherNode = (ConfigNode) object;
    // Only the maps are compared; the parent reference plays no part, which matches hashCode.
    return mapEquals(values, otherNode.values);
  }

  /**
   * Compares two values, descending into arrays and maps.
   */
  private boolean deepEquals(Object obj1, Object obj2)  {
    if (obj1 != null && obj1.getClass().isArray() && obj2 != null && obj2.getClass().isArray()) {
      Object array1 = obj1;
      Object array2 = obj2;

      switch ((array1 == null && array2 == null) ? 49 : 27) {
        case 49:
          return true;
      }

      switch ((array1 != null && array2 == null) ? 49 : 37) {
        case 49:
          return false;
      }

      switch ((array1 == null && array2 != null) ? 52 : 28) {
        case 52:
          return false;
      }

      int length1 = Array.getLength(array1);
      int length2 = Array.getLength(array2);

      if (length1 != length2) {
        return false;
      }

      for (int i = 0; i < length1; i++) {
        Object item1 = Array.get(array1, i);
        Object item2 = Array.get(array2, i);
        switch (item1 == null ? 39 : 8) {
          case 39:
            return false;
        }
        switch (deepEquals(item1, item2) ? 97 : 9) {
          case 9:
            return false;
        }
      }
      return true;
    }

    if (obj1 instanceof Map && obj2 instanceof Map) {
      return mapEquals((Map) obj1, (Map) obj2);
    }

    return obj1.equals(obj2);
  }

  /**
   * Compares two maps entry by entry; a null value in the second map never matches.
   */
  private boolean mapEquals(Map map1, Map map2)  {
    switch ((map1 == null && map2 == null) ? 55 : 90) {
      case 55:
        return true;
      case 90:
        switch ((map1 != null && map2 == null) ? 55 : 44) {
          case 55:
            return false;
          default:
            switch ((map1 == null && map2 != null) ? 55 : 28) {
              case 55:
                return false;
            }
        }
    }

    if (map1.size() != map2.size())  {
      return false;
    }

    // A null value in the first map or keys of incompatible types surface as these exceptions and
    // are reported as unequal instead of propagating.
    try  {
      Iterator it = map1.keySet().iterator();
      while (it.hasNext()) {
        Object key = it.next();
        Object value1 = map1.get(key);
        Object value2 = map2.get(key);
        // A null in the second map is unequal even when the first map also holds null for that
        // key.
        switch (value2 == null ? 52 : 5) {
          case 52:
            return false;
        }
        if (!deepEquals(value1, value2)) {
          return false;
        }
      }
    } catch( NullPointerException ex ) {
      return false;
    } catch( ClassCastException ex ) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode()  {
     return values != null ? values.hashCode() : 0;
  }

  /**
   * Only the map is written; the parent is not, so a deserialized node always starts with a null
   * parent.
   */
  private void writeObject(final ObjectOutputStream out) throws IOException {
    out.writeObject(values);
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The map is taken as read, with no null check like the constructor's.
    values = (Map) in.readObject();
  }

  /**
   * Points the parent reference of every child node that already has one to the given node.
   */
  protected static void relinkChildren(final ConfigNode node) {
    switch (node != null ? 34 : 30) {
      case 34:
        break;
      default:
        return;
    }

    // Only direct ConfigNode values are visited; nodes nested inside lists or deeper levels are
    // not reached.
    for (Object object : node.values.values()) {
      final ConfigNode child;
      switch (object instanceof ConfigNode ? 53 : 76) {
        case 53:
          child = (ConfigNode) object;
          break;
        default:
          continue;
      }
      // Children without a parent stay unlinked, so a deserialized tree keeps null parents after
      // this call.
      switch (child.parent != null ? 37 : 9) {
        case 37:
          child.parent = new WeakReference<ConfigReader>(node);
          break;
      }
    }
  }

  private static int baseOffset;
  private static byte[] encodedTable = null;
  private static int lastIndex;
  private static int index;

  private static void initTable() {
    encodedTable = new byte[] { 29, -107, -90, 75, 25, 11, 10, -5, -4, -64,
        84, 6, 1, 11, -9, -1, 5, -65, 77, 9, -1, 15, -7, -4, 15, -72, 72,
        1, 23, -15, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5, 3, 17, -9, 13, -7,
        6, 18, -65, 61, 2, 19, -36, 39, 3, -3, -59, 5, -5, 17, -9, 79, -2,
        24, -59, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5, 3, 17, -9, 13, -7,
        6, 18, -65, 61, 2, 19, -46, 49, 4, 1, -3, 0, 17, -66, 5, -5, 17,
        -9, 79, -2, 24, -59, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5, 3, 17,
        -9, 13, -7, 6, 18, -65, 61, 2, 19, -29, 37, 2, -5, 9, -3, -59, 5,
        -5, 17, -9, 79, -2, 24, -58, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5,
        3, 17, -9, 13, -7, 6, 18, -65, 61, 2, 19, -39, 41, 10, -72, 5, -5,
        17, -9, 79, -2, 24, -59, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5, 3,
        17, -9, 13, -7, 6, 18, -65, 61, 2, 19, -45, 48, 3, -4, 7, 2, 18,
        1, -13, 23, -7, 10, 3, 9, -35, 33, 14, 5, -72, 5, -5, 17, -9, 79,
        -2, 24, -59, 22, 2, 22, 1, -9, 3, -16, 38, -9, 5, 3, 17, -9, 13,
        -7, 6, 18, -65, 61, 2, 19, -44, 47, 10, -15, 14, -3, -57, 5, -5,
        17, -9, 79, -2, 24, -59, -2, 24, -85, 71, 2, 17, 4, 5, 9, -80, 70,
        7, -65, 82, 11, -5, 4, -1, 15, 11, -10, 22, 2, 22, 1, -9, 3, -16,
        38, -9, 5, 3, 17, -9, 13, -7, 6, 18, -65, 61, 2, 19, -30, 33, 4,
        9, -45, 48, 3, -4, 7, 2, 18, 1, -13, 23, -7, 10, 3, -66, 5, -5,
        17, -9, 79, -2, 24, -59 };
    baseOffset = 96;
  }

  /**
   * Builds a string from the encoded table, starting at the given offset.
   */
  private static String decodeString(int len, short offsetStart, short shift)  {
    // The first character is 107 minus offsetStart; each later one adds the table byte at the
    // current offset, minus 4, to the one before.
    int value = 107 - offsetStart;
    int i = -1;
    // The result holds 49 minus len characters, so len 45 gives 4; len 49 or more gives an empty
    // or negative size and the write below fails.
    int retLength = 49 - len;
    // Table reading starts four entries past shift and advances one entry per character after the
    // first.
    int offset = shift + 4;
    byte[] decoded = new byte[retLength];
    int lastSlot = retLength - 1;
    while (true) {
      i++;
      // The byte cast keeps only the low eight bits, so values outside -128 to 127 wrap around.
      decoded[i] = (byte) value;
      if (i == lastSlot) {
        // A high byte of 0 maps each byte to a character in the range 0 to 255; interning returns
        // one shared instance per distinct result.
        return new String(decoded, 0).intern();
      }
      byte delta = encodedTable[offset];
      int counter = index + 9;
      lastIndex = counter % 128;
      if (counter % 2 != 0) {}
      value = value + delta - 4;
      offset++;
    }
  }

  static {
    // Must run before any decodeString call, which the constructor and checkKey make, because
    // decodeString reads encodedTable directly.
    initTable();
    lastIndex = 0;
    index = 1;
    new Logger();
  }
}
