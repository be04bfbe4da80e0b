/*
 * Stamps the repeating task's lastRunTime with the clock's current time before running the wrapped
 * task, so the stamp marks the start of the run.
 */
package com.apptimize;

/** @exclude */
class TimestampedRunTask extends Task {

    final RepeatingTask repeatingTask;

    final Clock clock;

    final Task runnable;

    TimestampedRunTask(RepeatingTask repeatingTask,
                       Clock clock,
                       Task runnable) {
        this.repeatingTask = repeatingTask;
        this.clock = clock;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (this.repeatingTask) {
            this.repeatingTask.lastRunTime = this.clock.now();
        }

        // The lock is released before this call, so the wrapped task never runs while holding
        // repeatingTask's monitor, and the stamp remains even if the task throws.
        this.runnable.run();
    }

}
