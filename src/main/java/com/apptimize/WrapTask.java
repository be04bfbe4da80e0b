package com.apptimize;

/** Runs a task as a runner task when posted to a view. */
class WrapTask extends Task {
    final ActivityTaskRunner runner;
    final Task task;

    WrapTask(ActivityTaskRunner runner, Task task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runSynchronously(task);
    }
}
