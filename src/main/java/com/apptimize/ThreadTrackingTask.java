/*
 * Runs the owner's task while recording the current thread in the shared holder's runningThread.
 * It holds the holder's lock throughout, so runs that share a holder are serialized.
 */
package com.apptimize;

/** @exclude */
class ThreadTrackingTask extends Task {

    final ThreadTrackingRunner owner;

    ThreadTrackingTask(ThreadTrackingRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this.owner.holder) {
            // Saving and later restoring the previous value means that after a nested run on the
            // same thread, which the reentrant lock allows, the outer thread is recorded again.
            Thread previousThread = this.owner.holder.runningThread;

            this.owner.holder.runningThread = Thread.currentThread();

            try {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logEvent(this.owner.runnable);
                }
                this.owner.runnable.run();
            } finally {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.popCall();
                }
                // Because this runs in finally, the recorded thread is restored and the trace
                // entry is popped even if the task throws.
                this.owner.holder.runningThread = previousThread;
            }
        }
    }

}
