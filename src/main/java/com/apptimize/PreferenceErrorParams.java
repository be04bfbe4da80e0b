package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/** The payload of the error event sent when a preference value cannot be serialised. */
final class PreferenceErrorParams extends HashMap<String, Object> {
    private static final String keyKey = "";
    private static final String errorKey = "";

    final PreferenceStore store;
    final PreferenceEntry<?> entry;
    final JSONException error;

    PreferenceErrorParams(PreferenceStore store, PreferenceEntry<?> entry, JSONException error) {
        this.store = store;
        this.entry = entry;
        this.error = error;
        put(keyKey, entry.preference.getKey());
        put(errorKey, error.toString());
    }
}
