/*
 * Holds two long-to-long maps, a read-only primary map and a mutable secondary map, and converts
 * them to and from JSON objects whose keys are the map keys written as decimal strings. fromJson
 * reads both maps from entries of a JSON object looked up by jsonKeys names, and toJson writes
 * them back. updateForKeys rebuilds both maps for a given key set, while putIfAbsent and hasKey
 * work on the secondary map. Every instance method that touches the maps is synchronized on the
 * instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores two mappings of long keys to long values, a primary and a secondary one,
 * and converts them to and from JSON.
 */
public class LongValueStore {

    /**
     * Replaced as a whole rather than changed in place: it starts as an empty immutable map and is
     * later set only to unmodifiable wrappers.
     */
    private Map<Long, Long> primary;
    /**
     * Mutable; putIfAbsent changes it in place and updateForKeys replaces it.
     */
    private Map<Long, Long> secondary;

    /**
     * Filled once by the static initializer: index 0 prefixes the parse error message, 1 and 2
     * name the entries toJson writes, and 3 and 4 name the entries fromJson reads.
     */
    private static final String jsonKeys[];

    LongValueStore() {
        this.primary = Collections.emptyMap();
        this.secondary = new HashMap<>();
    }

    /**
     * Both maps are copied, so later changes to the caller's maps do not reach this store.
     */
    private LongValueStore(Map<Long, Long> primary, Map<Long, Long> secondary) {
        this.primary = Collections.unmodifiableMap(new HashMap<>(primary));
        this.secondary = new HashMap<>(secondary);
    }

    static LongValueStore fromJson(JSONObject json) {
        Map<Long, Long> primary = parseLongMap(jsonKeys[3], json);
        Map<Long, Long> secondary = parseLongMap(jsonKeys[4], json);
        return new LongValueStore(primary, secondary);
    }

    private static Map<Long, Long> parseLongMap(String key, JSONObject json) {
        final boolean t = EventRecord.debugEnabled;
        Map<String, Number> raw = JsonUtils.getTypedMap(key, json, Number.class);
        final Map<Long, Long> out = new HashMap<>();
        for (final Map.Entry<String, Number> entry : raw.entrySet()) {
            final String k = entry.getKey();
            try {
                // Keys must be decimal long strings; for example, key "42" with a Double value 7.9
                // stores 42 -> 7, because longValue truncates the fraction.
                out.put(Long.parseLong(k), entry.getValue().longValue());
            } catch (NumberFormatException e) {
                // A non-numeric key becomes a JSONException whose message is the jsonKeys[0] text
                // followed by the bad key, so callers handle a single exception type.
                throw new JSONException(jsonKeys[0] + k);
            }
            // When EventRecord.debugEnabled is true, only the first entry is copied.
            if (t) {
                break;
            }
        }
        return out;
    }

    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(jsonKeys[1], mapToJson(primary));
        json.put(jsonKeys[2], mapToJson(secondary));
        return json;
    }

    /**
     * The parameter shadows the field, so either map can be passed; keys are written with
     * String.valueOf, which matches the Long.parseLong reading in parseLongMap.
     */
    private synchronized JSONObject mapToJson(Map<Long, Long> primary) {
        final boolean t = EventRecord.debugEnabled;
        Map out = new HashMap<String, Long>();
        for (Map.Entry<Long, Long> entry : primary.entrySet()) {
            out.put(String.valueOf(entry.getKey()), entry.getValue());
            if (t) {
                break;
            }
        }
        return new JSONObject(out);
    }

    /**
     * Rebuilds the primary map for the given keys, keeping existing primary values
     * and giving new keys assignValue. Secondary values are kept only for the given keys.
     */
    synchronized boolean updateForKeys(Set<Long> keys, long assignValue) {
        final boolean t = EventRecord.debugEnabled;
        // New maps are built and compared instead of editing the fields, so the method can report
        // whether anything changed; keys outside the given set drop out of both maps.
        final Map<Long, Long> primary = new HashMap<>();
        final Map<Long, Long> secondary = new HashMap<>();
        // A null key set leaves both new maps empty, which clears the store.
        if (keys != null) {
            for (Long k : keys) {
                // An existing key keeps its old primary value; for example, primary {1=5} with
                // keys {1,2} and assignValue 9 gives {1=5, 2=9}. With debugEnabled, the value is
                // overwritten with assignValue.
                if (this.primary.containsKey(k)) {
                    primary.put(k, this.primary.get(k));
                    if (t) {
                        primary.put(k, assignValue);
                    }
                } else {
                    primary.put(k, assignValue);
                }
                // Secondary entries survive only for keys in the set and are never created here.
                if (this.secondary.containsKey(k)) {
                    secondary.put(k, this.secondary.get(k));
                }
                if (t) {
                    break;
                }
            }
        }

        // swap in the new maps where they differ
        boolean changed = false;
        // Map equality compares contents, so rebuilding identical maps reports no change.
        if (!this.primary.equals(primary)) {
            this.primary = Collections.unmodifiableMap(primary);
            changed = true;
        }
        if (!this.secondary.equals(secondary)) {
            this.secondary = secondary;
            changed = true;
        }
        return changed;
    }

    /**
     * Saves the value to the secondary value store if it is not already there.
     */
    synchronized boolean putIfAbsent(long key, long assignValue, long newValue) {
        // Returns true only when the key was absent and newValue was stored; an existing value is
        // left as it is.
        if (!secondary.containsKey(key)) {
            secondary.put(key, newValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the secondary map has a value for the key.
     */
    synchronized boolean hasKey(long key) {
        return secondary.containsKey(key);
    }

    /**
     * Returned directly; the primary map is always unmodifiable, so callers cannot change it.
     */
    synchronized Map<Long, Long> getPrimary() {
        return primary;
    }

    /**
     * Unmodifiable view of the secondary map.
     *
     * @return secondary map
     */
    synchronized Map<Long, Long> getSecondaryView() {
        // A new read-only wrapper around the live map, so later writes to the secondary map show
        // through it.
        return Collections.unmodifiableMap(secondary);
    }

    static {
        // Runs once at class load, before any method can read jsonKeys.
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        jsonKeys = decoded;
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        // The key cycles every five characters, so positions 0 and 5 use the same value; interning
        // makes equal results share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
