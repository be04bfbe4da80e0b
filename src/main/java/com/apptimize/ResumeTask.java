package com.apptimize;

import android.app.Activity;

/** On an activity's resume: records it as the current location, tracks its views and re-applies the changes. */
class ResumeTask extends ActivityCallback {
    final ViewTracker tracker;

    ResumeTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        tracker.experimentManager.recordLocation(tracker.getActivityBindings(activity));
        if (tracker.isActivityAllowed(activity)) {
            tracker.pushForegroundView(tracker.getOrCreateActivityInfo(activity), ViewGeometry.getRootView(activity));
        }
        tracker.onResume();
    }
}
