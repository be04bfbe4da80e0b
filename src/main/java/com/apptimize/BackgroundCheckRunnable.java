package com.apptimize;

/** Completes a pending move of the app to the background. */
class BackgroundCheckRunnable extends Task {
    final ActivityTracker tracker;

    BackgroundCheckRunnable(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyForegroundListeners();
    }
}
