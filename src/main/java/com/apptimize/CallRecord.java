package com.apptimize;

/** One slot of a thread's traced call stack; slots are reused. */
final class CallRecord {
    EventType type;
    String label;
    long startTime;

    CallRecord(TraceLogger owner) {
    }
}
