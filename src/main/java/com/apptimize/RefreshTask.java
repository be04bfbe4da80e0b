package com.apptimize;

class RefreshTask extends Task {

    final ViewTracker tracker;

    RefreshTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onResume();
    }
}
