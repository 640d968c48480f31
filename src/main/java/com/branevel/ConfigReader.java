package com.branevel;

import java.util.List;
import java.util.TreeSet;

/**
 * Typed read access to a tree of configuration values.
 */
interface ConfigReader {

    String getString(String key);

    Integer getInteger(String key);

    Boolean getBoolean(String key);

    Long getLong(String key);

    Double getDouble(String key);

    TreeSet keys();

    boolean hasValue(String key);

    List<ConfigReader> getList(String key);

    ConfigReader getNode(String key);
}
