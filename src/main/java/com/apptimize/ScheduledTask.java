package com.apptimize;

/** A task scheduled on the background pool of an {@link ActivityTaskRunner}. */
class ScheduledTask extends ThreadTrackingRunner {

    ScheduledTask(ActivityTaskRunner holder, Task runnable) {
        super(holder, runnable);
    }
}
