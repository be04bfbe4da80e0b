/*
 * Pairs an activity task runner with the activity it expects. Running it wraps an
 * ActivityCheckCallback around this task and passes that callback to SafeRunner.run under the
 * runner's log tag, so the resume happens inside that call.
 */
package com.apptimize;

import android.app.Activity;

/** @exclude */
class ActivityDispatchTask extends Task {

    final ActivityTaskRunner taskRunner;

    final Activity expectedActivity;

    ActivityDispatchTask(ActivityTaskRunner taskRunner,
                         Activity expectedActivity) {
        this.taskRunner = taskRunner;
        this.expectedActivity = expectedActivity;    }

    @Override
    public void run() {
        SafeRunner.run(ActivityTaskRunner.logTag, new ActivityCheckCallback(this));
    }

}
