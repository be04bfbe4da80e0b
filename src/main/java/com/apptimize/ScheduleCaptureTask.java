package com.apptimize;

/** @exclude */
class ScheduleCaptureTask extends Task {

    final ActivityTracker2 tracker;

    final ActivityTaskRunner scheduler;

    ScheduleCaptureTask(ActivityTracker2 tracker,
                        ActivityTaskRunner scheduler) {
        this.tracker = tracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.run(new ResumeCallback(this));
    }

}
