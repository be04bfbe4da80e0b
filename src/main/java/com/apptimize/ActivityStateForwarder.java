/*
 * Maps activity lifecycle events onto a ViewTracker shifted by one step: resume is reported as
 * start, pause as stop, and stop as destroy. Create, start, save-state and destroy events are
 * ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStateForwarder implements ActivityStateListener {

    final ViewTracker viewTracker;

    ActivityStateForwarder(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onCreated(Activity activity) { }

    @Override
    public void onStarted(Activity activity) { }

    @Override
    public void onResumed(Activity activity) {
        viewTracker.onActivityStarted(activity);
    }

    @Override
    public void onPaused(Activity activity) {
        viewTracker.onActivityStopped(activity);
    }

    @Override
    public void onStopped(Activity activity) {
        viewTracker.onActivityDestroyed(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity) { }

    @Override
    public void onDestroyed(Activity activity) { }
}
