/*
 * Defers handing the wrapped task to the activity task runner's runOnActivity until this task
 * itself runs.
 */
package com.apptimize;

/** @exclude */
class RunOnSchedulerTask extends Task {

    final ActivityTaskRunner taskRunner;

    final Task runnable;

    RunOnSchedulerTask(ActivityTaskRunner taskRunner,
                       Task runnable) {
        this.taskRunner = taskRunner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.taskRunner.runOnActivity(this.runnable);
    }

}
