/*
 * When run, sets the owner's pendingTask to null, so the holder no longer references a pending
 * task.
 */
package com.apptimize;

/** @exclude */
class ClearFieldTask extends Task {

    final PendingTaskHolder owner;

    ClearFieldTask(PendingTaskHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.owner.pendingTask = null;
        }
    }

}
