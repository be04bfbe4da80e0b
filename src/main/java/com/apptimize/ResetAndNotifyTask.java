/*
 * Clears the transport's pendingKeepAlive reference and then calls keepAlive, in that order, so
 * the field is already null when keepAlive runs.
 */
package com.apptimize;

/** @exclude */
class ResetAndNotifyTask extends Task {

    final KeepAliveTask owner;

    ResetAndNotifyTask(KeepAliveTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.owner.transport.pendingKeepAlive = null;

            this.owner.transport.keepAlive();
        }
    }

}
