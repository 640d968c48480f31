/*
 * Converts a JSONObject into a tree of ConfigNode maps and ArrayLists. toMap makes the root node
 * and sends every value through convertValue, which recurses through objects, arrays, maps and
 * lists. JSONObject.NULL values are dropped from maps and lists instead of being stored. Each
 * nested ConfigNode, whatever its depth, gets the root node as its second constructor argument,
 * since that node is passed down unchanged.
 */
package com.branevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON to {@link ConfigNode} converter.
 */
final class JsonMapConverter {
    /**
     * Creates a {@link ConfigNode}.
     *
     * @param jsonObject the JSONObject to create the Map from.
     * @return a {@link ConfigNode} nested to Json objects, Json arrays and Java collections, or
     * <code>null</code> if any other error occurs.
     * @throws JSONException        in case of exception.
     * @throws NullPointerException in case of exception.
     */
    static ConfigNode toMap(JSONObject jsonObject) throws JSONException, NullPointerException {
        ConfigNode configNode = null;
        Iterator<?> keys;
        try {
            Map<String, Object> map = new HashMap<>();
            // The root node is created before its map is filled; the map is filled through the
            // local reference afterwards.
            configNode = new ConfigNode(map, null);
            keys = jsonObject.keys();
            while (true) {
                if (keys.hasNext()) {
                    // JSONObject keys are strings, so the cast holds; map order follows HashMap,
                    // not the JSON text.
                    String str = (String) (keys).next();
                    Object c = convertValue(jsonObject.get(str), configNode);
                    if (c != null) {
                        map.put(str, c);
                    }
                } else {
                    return configNode;
                }

            }
        } catch (NullPointerException n) {
            throw n;
        } catch (JSONException e) {
            throw e;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object convertValue(Object value, ConfigNode configNode) throws JSONException, NullPointerException {
        if (value instanceof Map) {
            // An existing Map is wrapped as it is: its values are not converted and
            // JSONObject.NULL inside it is kept.
            return new ConfigNode((Map<String, Object>) value, configNode);
        }
        if (value instanceof JSONObject) {
            return convertObject((JSONObject) value, configNode);
        }
        if (value instanceof List) {
            return convertList((List<?>) value, configNode);
        }
        if (value instanceof JSONArray) {
            return convertArray((JSONArray) value, configNode);
        }
        // A null value (from a Java List or Map) fails here with a NullPointerException, which
        // toMap rethrows.
        if (value.equals(JSONObject.NULL)) {
            return null;
        }
        return value;
    }

    /**
     * The capacity is the full length, but dropped nulls can leave the list shorter; a JSON array
     * [1, null, 2] becomes [1, 2].
     */
    private static ArrayList convertArray(JSONArray array, ConfigNode configNode) throws JSONException {
        Integer length = array.length();
        ArrayList list = new ArrayList<>(length.intValue());
        for (int i = 0; i < length.intValue(); i++) {
            Object value = convertValue(array.get(i), configNode);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    private static ArrayList convertList(List list, ConfigNode configNode2) throws JSONException {
        Integer size = list.size();
        ArrayList list3 = new ArrayList<>(size.intValue());
        for (int i = 0; i < size.intValue(); i++) {
            Object value = convertValue(list.get(i), configNode2);
            if (value != null) {
                list3.add(value);
            }
        }
        return list3;
    }

    /**
     * Children are converted with the incoming node, not with the node built here, so the new node
     * never appears as a second argument.
     */
    private static ConfigNode convertObject(JSONObject jsonObject, ConfigNode configNode) throws JSONException {
        Map<String, Object> hashMap = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String str = (String) keys.next();
            Object convertValue = convertValue(jsonObject.get(str), configNode);
            if (convertValue != null) {
                hashMap.put(str, convertValue);
            }
        }
        return new ConfigNode(hashMap, configNode);
    }
}
