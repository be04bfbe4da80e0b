package com.apptimize;

/** Keeps the one-shot task currently scheduled by its owner. */
class PendingTaskHolder {
    Task pendingTask;
}
