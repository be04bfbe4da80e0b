/*
 * When the activity callback runs, it captures the delivered activity through
 * EditorSession.capture using the tracker held by the scheduled task.
 */
package com.apptimize;

import android.app.Activity;

class ResumeCallback extends ActivityCallback {
    final ScheduleCaptureTask task;

    ResumeCallback(ScheduleCaptureTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        EditorSession.capture(task.tracker, activity);
    }
}
