package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends Task {

    final EventDispatcher2 dispatcher;
    final JSONObject message;

    MessageDispatchTask(EventDispatcher2 dispatcher, JSONObject message) {
        this.dispatcher = dispatcher;
        this.message = message;
    }

    @Override
    public void run() {
        dispatcher.tracker.handleMessage(this.message);
    }
}
