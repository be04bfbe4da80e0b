/*
 * Timer task that moves its work to the main thread.
 */
package com.apptimize;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {

    final Transport transport;

    KeepAliveTask(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void run() {
        // Posted with Transport's log tag.
        MainThread.post(Transport.logTag, new ResetAndNotifyTask(this));
    }
}
