package com.apptimize;

import android.os.Message;

/** Hands a message to Handler's own handleMessage, under the guarded runner. */
class MessageTask extends Task {
    final LooperMessageHandler handler;
    final Message message;

    MessageTask(LooperMessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        LooperMessageHandler.callSuperHandleMessage(handler, message);
    }
}
