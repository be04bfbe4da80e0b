package com.apptimize;

/** Runs a task on a pool thread that stands as the runner thread while it runs. */
class ThreadTrackingRunner extends Task {
    final ActivityTaskRunner holder;
    final Task runnable;

    ThreadTrackingRunner(ActivityTaskRunner holder, Task runnable) {
        this.holder = holder;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SafeRunner.run(ActivityTaskRunner.logTag, new ThreadTrackingTask(this));
    }
}
