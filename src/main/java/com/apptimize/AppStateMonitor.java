package com.apptimize;

/** Tells whether the app is in the foreground. */
public interface AppStateMonitor {
    void addListener(AppStateListener l);

    boolean isInForeground();
}
