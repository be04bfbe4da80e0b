package com.apptimize;

import org.json.JSONObject;

/** A data source's handle on the messenger. */
public final class DataCallback {
    private final RemoteMessenger messenger;

    DataCallback(RemoteMessenger messenger) {
        this.messenger = messenger;
    }

    /** Sends data to the server, or keeps it until the server is ready. */
    public void send(JSONObject data) {
        messenger.sendOrQueue(data);
    }
}
