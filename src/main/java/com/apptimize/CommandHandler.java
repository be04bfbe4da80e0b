package com.apptimize;

import org.json.JSONObject;

/** Carries out the commands the server sends over the live channel; called on the connection's thread. */
public interface CommandHandler {
    void start();

    void handleExperiments(JSONObject message);

    void handleRecords(JSONObject message);

    void handleTrackingEvent(JSONObject message);

    void handleVariable(JSONObject message);

    void handleRemoteConfig(JSONObject message);

    void handleVariableKeys(JSONObject message);
}
