package com.apptimize;

/** Owner of NodeUpdateTasks. */
interface NodeUpdater {
}
