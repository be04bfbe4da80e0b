package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the listeners that {@link ActivityLifecycleDispatcher} feeds. */
class ActivityCallbackHub implements ActivityLifecycleSource {
    final List<ActivityStateListener> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerCallbacks(final ActivityLifecycleCallbacks cb) {
        callbacks.add(new ActivityStateListener() {
            @Override
            public void onCreated(Activity activity) {
                cb.onActivityCreated(activity);
            }

            @Override
            public void onStarted(Activity activity) {
                cb.onActivityStarted(activity);
            }

            @Override
            public void onResumed(Activity activity) {
                cb.onActivityResumed(activity);
            }

            @Override
            public void onPaused(Activity activity) {
                cb.onActivityPaused(activity);
            }

            @Override
            public void onStopped(Activity activity) {
                cb.onActivityStopped(activity);
            }

            @Override
            public void onSaveInstanceState(Activity activity) {
                cb.onActivitySaveInstanceState(activity);
            }

            @Override
            public void onDestroyed(Activity activity) {
                cb.onActivityDestroyed(activity);
            }
        });
    }
}
