/*
 * Defines a store of JSON records: lookup by user ID, pending entries, snapshot, size, flush and
 * reset.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonStore {
    public void flush();
    public void reset();
    public String lookup(String userID);
    public List<JSONObject> getPending();
    public int size();
    public JSONObject getSnapshot();
}
