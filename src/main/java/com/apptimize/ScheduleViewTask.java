/*
 * Has the same shape as ScheduleCaptureTask but hands the runner a ScheduleViewCallback built
 * around this task, exposing its editor session and scheduler.
 */
package com.apptimize;

/** @exclude */
class ScheduleViewTask extends Task {

    final EditorSession tracker;

    final ActivityTaskRunner scheduler;

    ScheduleViewTask(EditorSession tracker,
                     ActivityTaskRunner scheduler) {
        this.tracker = tracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.run(new ScheduleViewCallback(this));
    }

}
