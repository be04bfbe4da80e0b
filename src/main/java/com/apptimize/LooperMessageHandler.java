/*
 * A Handler bound to a given Looper that does not handle messages itself but wraps each one in a
 * MessageTask and passes it to MainThread.execute with MessageHub.mainThread.
 * callSuperHandleMessage lets that task reach Handler's default handleMessage, which the override
 * here would otherwise redirect.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LooperMessageHandler extends Handler {
    final MessageHub hub;

    LooperMessageHandler(MessageHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message message) {
        MainThread.execute(MessageHub.mainThread, new MessageTask(this, message));
    }

    // Gives callers outside this class access to Handler's own handleMessage.
    static void callSuperHandleMessage(LooperMessageHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
