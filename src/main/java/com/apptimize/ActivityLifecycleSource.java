package com.apptimize;

/** A source of the application's activity lifecycle events. */
interface ActivityLifecycleSource {
    void registerCallbacks(ActivityLifecycleCallbacks callbacks);
}
