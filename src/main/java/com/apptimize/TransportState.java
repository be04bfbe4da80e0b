package com.apptimize;

/** Where a transport's connection is; null is idle. */
enum TransportState {
    PENDING,
    RUNNING,
    ACTIVE,
    STOPPING
}
