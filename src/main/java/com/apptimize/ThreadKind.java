package com.apptimize;

/** The thread a runtime task is posted to; MAIN is the Android main looper. */
enum ThreadKind {
    MAIN
}
