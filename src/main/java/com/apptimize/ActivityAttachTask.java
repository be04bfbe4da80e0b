/*
 * Defers one call: when run, it hands the stored activity to the editor session's attachActivity,
 * so the attach happens on whichever thread executes this task.
 */
package com.apptimize;

import android.app.Activity;

/** @exclude */
class ActivityAttachTask extends Task {

    final EditorSession tracker;

    final Activity activity;

    ActivityAttachTask(EditorSession tracker,
                       Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.tracker.attachActivity(this.activity);
    }

}
