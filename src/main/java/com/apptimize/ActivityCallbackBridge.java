/*
 * Forwards activity lifecycle callbacks to an ActivityTracker, so that the tracker sees an
 * activity as added when it starts and as removed when it stops. Every other lifecycle callback is
 * left empty and ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbackBridge implements ActivityLifecycleCallbacks {

    /**
     * Set once in the constructor; it receives each start and stop notification.
     */
    final ActivityTracker tracker;

    ActivityCallbackBridge(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.onActivityAdded(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.onActivityRemoved(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
