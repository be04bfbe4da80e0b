package com.apptimize;

import android.app.Activity;

/** Runs a task as an activity callback. */
class RunOnActivityCallback extends ActivityCallback {
    final Task task;

    RunOnActivityCallback(ActivityTaskRunner runner, Task task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.run();
    }
}
