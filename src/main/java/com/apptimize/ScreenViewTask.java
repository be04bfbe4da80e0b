package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A dialog or popup was shown: tracks its views and records it as the current location. */
class ScreenViewTask extends ActivityCallback {
    final ViewTracker tracker;
    final ScreenKey screen;
    final View view;

    ScreenViewTask(ViewTracker tracker, ScreenKey screen, View view) {
        this.tracker = tracker;
        this.screen = screen;
        this.view = view;
    }

    @Override
    public void onActivity(Activity activity) {
        if (activity != null) {
            tracker.pushForegroundView(tracker.getOrCreateScreenInfo(activity, screen, view), view);
            tracker.experimentManager.recordLocation(tracker.getScreenBindings(activity, screen));
        }
    }
}
