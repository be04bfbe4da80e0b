package com.apptimize;

import java.util.HashMap;

/** Trace state by thread id. */
final class ThreadStateMap extends HashMap<Long, ThreadState> {
    ThreadStateMap(TraceLogger owner) {
    }
}
