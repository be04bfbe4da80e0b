package com.apptimize;

/** A thread's trace state: its name and id, its call depth and the calls open at each depth. */
final class ThreadState {
    final long threadId;
    final String threadName;
    int depth = 0;
    int skipDepth = 0;
    final CallRecord[] calls = new CallRecord[TraceLogger.maxDepth];

    ThreadState(TraceLogger owner, long threadId, String threadName) {
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
