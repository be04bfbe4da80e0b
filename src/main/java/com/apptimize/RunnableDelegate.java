/*
 * Runs the owning ScheduledRunner's wrapped task directly on the current thread.
 */
package com.apptimize;

/** @exclude */
class RunnableDelegate extends Task {

    final ScheduledRunner owner;

    RunnableDelegate(ScheduledRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.runnable.run();
    }

}
