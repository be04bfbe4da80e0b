package com.apptimize;

/** The SDK's role in a process, before and after a transition between processes. */
enum ProcessState {
}
