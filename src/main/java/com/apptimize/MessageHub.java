package com.apptimize;

import android.os.Looper;

/** Owns a Looper's handler, which runs each message guarded. */
class MessageHub {
    static final String mainThread = MessageHub.class.getSimpleName();

    final LooperMessageHandler handler;

    MessageHub(Looper looper) {
        handler = new LooperMessageHandler(this, looper);
    }
}
