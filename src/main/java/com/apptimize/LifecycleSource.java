package com.apptimize;

/** Source of activity lifecycle events and of fragment events (attach, view created, view destroyed, detach). */
interface LifecycleSource {
    void addListener(ActivityStateListener listener);

    void addListener(FragmentLifecycleListener listener);
}
