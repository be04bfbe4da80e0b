package com.apptimize;

/** @exclude */
class ScheduleViewTask extends Task {

    final ActivityTracker2 tracker;

    final ActivityTaskRunner scheduler;

    ScheduleViewTask(ActivityTracker2 tracker,
                     ActivityTaskRunner scheduler) {
        this.tracker = tracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.run(new ScheduleViewCallback(this));
    }

}
