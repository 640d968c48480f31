package com.branevel;

import java.util.Map;

/**
 * Something that can be written out as a map.
 */
interface MapConvertible<K, V> {

    Map<K, V> toMap();
}
