package com.apptimize;

/** Owner of NodeFlushTasks. */
interface NodeProcessor {
}
