package com.apptimize;

import org.json.JSONException;

/** Parses the stored text of a preference (its value's toString()) back into a value. */
public interface PreferenceKey<T> {
    T read(String stored) throws JSONException;
}
