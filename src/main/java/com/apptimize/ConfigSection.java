/*
 * Immutable config section built from JSON: an item list parsed by ViewChangeSet, plus a key
 * string and a value string. Writing it back to JSON is handed to ConfigJsonWriter.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ConfigSection {
    public final List<ViewChangeSet> items;
    public final String key;
    public final String value;

    private ConfigSection(List<ViewChangeSet> items, String key, String value) {
        this.items = Collections.unmodifiableList(items);
        this.key = key;
        this.value = value;
    }

    /**
     * JSON field names: index 0 holds the value, 1 the key and 2 the items array.
     */
    static final String[] strings = {
            "",
            "",
            ""
    };

    /**
     * org.json's getters throw JSONException on a missing or mistyped field rather than yield
     * null.
     */
    public static ConfigSection fromJson(JSONObject json) {
        return new ConfigSection(
                ViewChangeSet.listFromJson(json.getJSONArray(strings[2])),
                json.getString(strings[1]),
                json.getString(strings[0]));
    }

    public JSONObject toJson() {
        return new ConfigJsonWriter(this);
    }
}
