package com.apptimize;

import org.json.JSONObject;

/** A component that talks to the server through the messenger: it gets its handle and every inbound message. */
public interface DataListener {
    void setCallback(DataCallback callback);

    void onMessage(JSONObject message);
}
