package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An immutable descriptor of one level of the view tree (class, parent activity, position). As a pattern it
 * matches a candidate descriptor; lists of them are the selector paths of change sets and the location attributes.
 */
public class ActionItem {
    final Map<String, Object> map;

    public ActionItem(Map map) {
        this.map = Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /** @return -1 if the candidate does not match this pattern, else the number of keys matched */
    public int compare(ActionItem candidate, CompareOptions options) {
        int matched = 0;
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final Object value = candidate.map.containsKey(entry.getKey())
                    ? candidate.map.get(entry.getKey()) : options.lookup(entry.getKey());
            if (value == null || !JsonUtils.jsonEquals(entry.getValue(), value)) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    static List<ActionItem> fromJsonArray(JSONArray array) {
        final List<ActionItem> items = new ArrayList<ActionItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(new ActionItem(JsonUtils.toMap(array.getJSONObject(i))));
        }
        return items;
    }

    static JSONArray toJsonArray(List<ActionItem> items) {
        final JSONArray array = new JSONArray();
        for (final ActionItem item : items) {
            array.put(new JSONObject(item.map));
        }
        return array;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
