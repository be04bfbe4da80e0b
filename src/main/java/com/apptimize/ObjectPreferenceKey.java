/*
 * Parses stored preference text into a JSONObject; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class ObjectPreferenceKey implements PreferenceKey<JSONObject> {
    @Override
    public JSONObject read(String stored) throws JSONException {
        return new JSONObject(stored);
    }
}
