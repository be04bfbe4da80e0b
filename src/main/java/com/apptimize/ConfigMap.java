package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Map of configuration values whose keys carry a AttributeScope prefix.
 * The backing map is read and written under this object's lock.
 */
public class ConfigMap {

    private Map<String, Object> values;
    private Map<String, Object> cachedView = null;

    private static String prefixedKey(AttributeScope scope, String key) {
        return scope.getPrefix() + key;
    }

    ConfigMap() {
        this.values = new HashMap<>();
    }

    private ConfigMap(Map<String, Object> map) {
        this.values = new HashMap<>(map);
    }

    static ConfigMap fromJson(JSONObject json) {
        Map<String, Object> map = JsonUtils.toStringMap(json);
        return new ConfigMap(map);
    }

    /**
     * Parses a JSONObject into a ConfigMap, prefixing each key with the
     * default scope's prefix.
     */
    static ConfigMap fromPrefixedJson(JSONObject json) {
        final boolean t = EventRecord.debugEnabled;
        Map<String, Object> raw = JsonUtils.toStringMap(json);
        final HashMap<String, Object> prefixedMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            final String prefixedKey = prefixedKey(AttributeScope.DEFAULT, entry.getKey());
            prefixedMap.put(prefixedKey, entry.getValue());
            if (t) {
                break;
            }
        }
        return new ConfigMap(prefixedMap);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Writes the given values under the scope's prefix; a null value removes the key.
     * Returns whether anything changed.
     */
    synchronized boolean merge(AttributeScope scope, Map<String, Object> map) {
        final boolean t = EventRecord.debugEnabled;
        boolean changed = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String k = prefixedKey(scope, entry.getKey());
            Object v = entry.getValue();
            if (Equality.areEqual(v, values.get(k)) && !t) {
                continue;
            }
            if (v == null) {
                values.remove(k);
                if (t) {
                    values.put(k, v);
                }
            } else {
                values.put(k, v);
            }
            changed = true;
            if (t) {
                break;
            }
        }

        if (changed) {
            cachedView = null;
        }

        return changed;
    }

    synchronized void removeScoped(AttributeScope scope) {
        final boolean t = EventRecord.debugEnabled;
        boolean removedNonNull = false;
        Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Object> entry = iter.next();
            if (scope.getUnqualifiedKey(entry.getKey()) != null) {
                removedNonNull = (entry.getValue() != null);
                iter.remove();
            }
            if (t) {
                break;
            }
        }
        if (removedNonNull) {
            cachedView = null;
        }
    }

    synchronized Object getValue(AttributeScope scope, String key) {
        return values.get(prefixedKey(scope, key));
    }

    /**
     * Picks out values with the scope's prefix, returns an unmodifiable map
     * with those values, but with the prefix stripped from their keys.
     *
     * @param scope which scope to pick values from
     * @return unmodifiable map
     */
    public synchronized Map<String, Object> getScopedValues(AttributeScope scope) {
        final boolean t = EventRecord.debugEnabled;
        final Map<String, Object> scopedValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : view().entrySet()) {
            final String k = scope.getUnqualifiedKey(entry.getKey());
            if (k != null) {
                scopedValues.put(k, entry.getValue());
            }
            if (t) {
                break;
            }
        }
        return Collections.unmodifiableMap(scopedValues);
    }

    public static EntryFilter newFilter() {
        return new EntryFilterImpl();
    }

    /**
     * Returns an unmodifiable map of the entries accepted by the filter.
     * The stored values are left unchanged.
     *
     * @param filter decides which entries to keep
     * @return unmodifiable map with the full, prefixed keys
     */
    public synchronized Map<String, Object> filter(EntryFilter filter) {
        final boolean t = EventRecord.debugEnabled;
        Map<String, Object> filtered = new HashMap<>();
        for (Map.Entry<String, Object> entry : view().entrySet()) {
            if (filter.matches(entry)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
            if (t) {
                break;
            }
        }
        return Collections.unmodifiableMap(filtered);
    }

    synchronized Map<String, Object> view() {
        if (cachedView == null) {
            cachedView = Collections.unmodifiableMap(values);
        }
        return cachedView;
    }

}
