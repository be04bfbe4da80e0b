/*
 * Runnable that flushes a TraceLogger's trace and debug writers, skipping null ones and ignoring
 * flush errors, then clears the owner's flushScheduled flag.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStreamWriter;

/** Flushes the trace files some time after they were written. */
final class FlushTask implements Runnable {
    private final TraceLogger owner;

    FlushTask(TraceLogger owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Each writer is locked while flushing, so the flush cannot interleave with other code
        // synchronized on the same writer.
        for (OutputStreamWriter writer : new OutputStreamWriter[]{owner.traceWriter, owner.debugWriter}) {
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.flush();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        // Cleared only after both writers are flushed or skipped.
        owner.flushScheduled = false;
    }
}
