package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class Utils {
    /** A new map with only the entries whose value is of the given type. */
    static <K, V> Map<K, V> filterByType(Map<K, ?> map, Class<V> type) {
        Map<K, V> filtered = new HashMap<>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                filtered.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return filtered;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
