package com.apptimize;

import org.json.JSONObject;

/** One persisted JSON document. */
interface JsonDocument {
    /** The stored document, or null when there is none. */
    JSONObject read();

    /** Replaces the stored document; null erases it. */
    void write(JSONObject json);
}
