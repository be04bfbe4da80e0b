/*
 * Calls onActivity on the stored callback with the stored activity. When a TraceLogger instance
 * exists, the call is bracketed by logCallback and popCall.
 */
package com.apptimize;

import android.app.Activity;

/** @exclude */
class TrackedTaskRunner extends Task {

    final ActivityTaskRunner taskRunner;

    final ActivityCallback taskToRun;

    /**
     * This is fixed at construction, so the callback receives this activity regardless of which
     * activity is current when run executes.
     */
    final Activity expectedActivity;

    TrackedTaskRunner(ActivityTaskRunner taskRunner,
                      ActivityCallback taskToRun,
                      Activity expectedActivity) {
        this.taskRunner = taskRunner;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (TraceLogger.instance != null) {
                TraceLogger.instance.logCallback(this.taskToRun);
            }
            this.taskToRun.onActivity(this.expectedActivity);
        } finally {
            // Because this runs in finally, the trace stack is unwound even when onActivity
            // throws.
            if (TraceLogger.instance != null) {
                TraceLogger.instance.popCall();
            }
        }
    }

}
