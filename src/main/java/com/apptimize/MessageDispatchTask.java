/*
 * Passes one JSON message to the handleMessage method of the listener's tracker when the task
 * runs.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends Task {

    final EditorMessageListener dispatcher;
    final JSONObject message;

    MessageDispatchTask(EditorMessageListener dispatcher, JSONObject message) {
        this.dispatcher = dispatcher;
        this.message = message;
    }

    @Override
    public void run() {
        dispatcher.tracker.handleMessage(this.message);
    }
}
