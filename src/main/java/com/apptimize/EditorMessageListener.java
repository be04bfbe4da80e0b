package com.apptimize;

import org.json.JSONObject;

/** Listener of the live channel: hands the visual editor's messages to the view tracker off the socket thread. */
class EditorMessageListener implements DataListener {
    final ViewTracker tracker;

    EditorMessageListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    /** Sends go through the EditorSession session; the handle is not needed. */
    @Override
    public void setCallback(DataCallback callback) {
    }

    @Override
    public void onMessage(JSONObject message) {
        tracker.executor.enqueue(new MessageDispatchTask(this, message));
    }
}
