package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** Told by ExperimentManager of changes, for the messenger or the view tracker it was made for. */
class ExperimentListener {
    private final RemoteMessenger messenger;
    private final ViewTracker tracker;

    ExperimentListener(RemoteMessenger messenger) {
        this.messenger = messenger;
        this.tracker = null;
    }

    ExperimentListener(ViewTracker tracker) {
        this.messenger = null;
        this.tracker = tracker;
    }

    void onUserIdChanged(String userId) {
        if (messenger != null) {
            messenger.sendUserId(userId);
        }
    }

    /** A new config was applied. */
    void onMetadataChanged() {
        if (messenger != null) {
            messenger.sendVariables();
        }
        if (tracker != null) {
            tracker.scheduleRefresh(false);
        }
    }

    /** Events to upload. */
    void onEvents(List<JSONObject> events) {
        if (messenger != null) {
            for (JSONObject event : events) {
                messenger.sendOrQueue(event);
            }
        }
    }
}
