package com.apptimize;

import android.app.Activity;

/** @exclude */
class ActivityAttachTask extends Task {

    final ActivityTracker2 tracker;

    final Activity activity;

    ActivityAttachTask(ActivityTracker2 tracker,
                       Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.tracker.attachActivity(this.activity);
    }

}
