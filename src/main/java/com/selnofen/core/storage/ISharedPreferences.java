/*
 * Contract for a key-value store with put and get methods for string, integer, boolean, long and
 * double values, plus key lookup, removal and clearing. Each getter takes a default value, and
 * every getter except getDouble may throw SecurePreferencesException.
 */
package com.selnofen.core.storage;

import com.selnofen.core.Exceptions.SecurePreferencesException;

/**
 * Typed key-value preferences.
 */
public interface ISharedPreferences {

    void putString(String key, String value);

    void putInt(String key, Integer integer);

    void putBoolean(String key, Boolean bool);

    void putLong(String key, Long value);

    void putDouble(String key, Double value);

    boolean containsKey(String key);

    void removeValue(String key);

    String getString(String key, String defaultValue) throws SecurePreferencesException;

    Integer getInt(String key, Integer defaultValue) throws SecurePreferencesException;

    Boolean getBoolean(String key, Boolean defaultValue) throws SecurePreferencesException;

    Long getLong(String key, Long defaultValue) throws SecurePreferencesException;

    Double getDouble(String key, Double defaultValue);

    void clear();
}
