package com.apptimize;

/** Where a transport's connection is; null is idle. */
enum TimerState {
    PENDING,
    RUNNING,
    ACTIVE,
    STOPPING
}
