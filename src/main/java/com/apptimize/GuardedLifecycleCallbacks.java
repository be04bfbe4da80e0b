/*
 * Forwards foreground, activity-start and activity-stop events to a wrapped listener unless the
 * config store is present and enabled; a null store means every event is forwarded. Each handler
 * checks the store both before and after delegating.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Wraps an ActivityLifecycleListener and skips it while the config store reports isEnabled().
 */
class GuardedLifecycleCallbacks implements ActivityLifecycleListener {
    private final AppConfigStore configStore;
    private final ActivityLifecycleListener delegate;

    public GuardedLifecycleCallbacks(AppConfigStore cfg, ActivityLifecycleListener listener) {
        configStore = cfg;
        delegate = listener;
    }

    @Override
    public void onForeground() {
        if (configStore != null && configStore.isEnabled()) {
            return;
        }
        delegate.onForeground();
        // Checked again after delegating: if the store became enabled during the delegate call,
        // ActivityTracker.update() runs once for that event.
        if (configStore != null && configStore.isEnabled()) {
            ActivityTracker.update();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (configStore != null && configStore.isEnabled()) {
            return;
        }

        delegate.onActivityStarted(activity);
        if (configStore != null && configStore.isEnabled()) {
            ActivityTracker.update();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (configStore != null && configStore.isEnabled()) {
            return;
        }

        delegate.onActivityStopped(activity);
        if (configStore != null && configStore.isEnabled()) {
            ActivityTracker.update();
        }
    }
}
