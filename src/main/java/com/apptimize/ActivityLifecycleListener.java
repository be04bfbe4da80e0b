/*
 * Callbacks for the app coming to the foreground and for each activity start and stop.
 */
package com.apptimize;

import android.app.Activity;

/** App-level lifecycle hooks. */
interface ActivityLifecycleListener {
    void onForeground();

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
