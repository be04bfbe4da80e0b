package com.apptimize;

import org.json.JSONException;

/** One persisted preference owned by an SDK component. */
public interface PreferenceReader<T> {
    /** The storage key. */
    String getKey();

    /** The current in-memory value. */
    T getValue() throws JSONException;

    /** Installs the loaded value; null when nothing is stored. */
    void setValue(T value);

    /** Whether the key is deleted on the next save. */
    boolean isRemoved();
}
