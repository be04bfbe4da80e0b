package com.apptimize;

import android.app.Activity;

/** Listener of the activity lifecycle events fanned out by {@link ActivityLifecycleDispatcher}. */
interface ActivityStateListener {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onDestroyed(Activity activity);
}
