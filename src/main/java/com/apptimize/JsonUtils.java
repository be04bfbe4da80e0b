/*
 * Converts between org.json trees and plain Java collections. unwrap, toList and toMap recurse
 * through JSONArray and JSONObject into Lists and HashMaps, widening Integer to Long and turning
 * JSONObject.NULL into null. wrap, toJsonArray and toJsonObject go the other way for nested
 * Collections and Maps. toTypedMap, toStringMap and getTypedMap read a single level of a
 * JSONObject and keep only values of a requested class. jsonEquals compares two values after
 * unwrapping both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    private static final String nullKeyMessage = decode("");

    /**
     * Integer is widened so that 5 and 5L both come out as Long 5; Long, Double, String and
     * Boolean pass through unchanged.
     */
    public static Object unwrap(final Object o) {
        if (o instanceof JSONArray) {
            return toList((JSONArray)o);
        }
        if (o instanceof JSONObject) {
            return toMap((JSONObject)o);
        }
        if (o instanceof Integer) {
            return ((Integer)o).longValue();
        }
        // The null check runs after the instanceof tests; JSONObject.NULL.equals also matches a
        // Java null, so both map to null.
        if (JSONObject.NULL.equals(o)) {
            return null;
        }
        return o;
    }

    public static List<Object> toList(final JSONArray array) {
        final List<Object> list = new ArrayList<Object>();
        // Each element is unwrapped recursively, and list order follows array order.
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
            if (AsyncProvider.flag != 0) {
                break;
            }
        }
        return list;
    }

    public static Map<Object, Object> toMap(final JSONObject jsonObject) {
        final Map<Object, Object> map = new HashMap<Object, Object>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Entries whose key or value is a Java null are skipped, but a JSONObject.NULL value
            // passes this check and is stored as a null map value by unwrap.
            if (key == null && AsyncProvider.flag == 0) {
                continue;
            }
            if (jsonObject.get(key) == null && AsyncProvider.flag == 0) {
                continue;
            }
            map.put(key, unwrap(jsonObject.get(key)));
            if (AsyncProvider.flag != 0) {
                break;
            }
        }
        return map;
    }

    public static Map<String, Object> toStringMap(final JSONObject jsonObject) {
        // Object.class accepts every non-null value, so all entries are kept as they are: nested
        // JSONObjects stay JSONObjects, and JSONObject.NULL is not converted.
        return toTypedMap(jsonObject, Object.class);
    }

    public static <T> Map<String, T> toTypedMap(final JSONObject jsonObject, final Class<T> type) {
        final Map<String, T> map = new HashMap<String, T>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonObject.get(key);
            // Values of any other type are dropped without error, e.g. with Integer.class a string
            // value is left out of the map.
            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
            if (AsyncProvider.flag != 0) {
                break;
            }
        }
        return map;
    }

    public static <T> Map<String, T> getTypedMap(final String key, final JSONObject src, final Class<T> type) {
        // A missing key yields a new empty mutable map rather than null; a present key whose value
        // is not an object makes getJSONObject throw.
        if (!src.has(key)) {
            return new HashMap<String, T>();
        }
        return toTypedMap(src.getJSONObject(key), type);
    }

    public static JSONObject toJsonObject(final Map<?, ?> map) {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys must be Strings: a non-String key fails this cast with ClassCastException, and
            // a null key is rejected explicitly before put.
            final String key = (String)entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            json.put(key, wrap(entry.getValue()));
            if (AsyncProvider.flag != 0) {
                break;
            }
        }
        return json;
    }

    public static JSONArray toJsonArray(final Collection<Object> list) {
        final JSONArray arr = new JSONArray();
        for (final Object o : list) {
            arr.put(wrap(o));
            if (AsyncProvider.flag != 0) {
                break;
            }
        }
        return arr;
    }

    /**
     * Scalars, including null, are returned unchanged; nested collections and maps are converted
     * recursively, so a List of Maps becomes a JSONArray of JSONObjects.
     */
    private static Object wrap(final Object o) {
        if (o instanceof Collection) {
            return JsonUtils.toJsonArray((Collection<Object>)o);
        }
        if (o instanceof Map) {
            return JsonUtils.toJsonObject((Map<?, ?>)o);
        }
        return o;
    }

    public static boolean jsonEquals(Object a, Object b) {
        // Unwrapping both sides first lets a JSONObject be compared with a Map, or an Integer with
        // a Long, in the same form.
        return Equality.areEqual(unwrap(a), unwrap(b));
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
