/*
 * When there is a current activity, enqueues an ActivityAttachTask for the task's tracker on the
 * task's scheduler; a null activity does nothing.
 */
package com.apptimize;

import android.app.Activity;

/** Attaches the visual-editor session to the current activity. */
class ScheduleViewCallback extends ActivityCallback {
    final ScheduleViewTask task;

    ScheduleViewCallback(ScheduleViewTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        if (activity != null) {
            task.scheduler.enqueue(new ActivityAttachTask(task.tracker, activity));
        }
    }
}
