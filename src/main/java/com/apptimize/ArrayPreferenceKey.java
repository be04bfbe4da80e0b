/*
 * Parses a stored preference string as a JSON array; text that is not a JSON array throws
 * JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class ArrayPreferenceKey implements PreferenceKey<JSONArray> {
    @Override
    public JSONArray read(String stored) throws JSONException {
        return new JSONArray(stored);
    }
}
