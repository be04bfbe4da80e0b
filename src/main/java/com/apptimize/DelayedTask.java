package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Schedules a task that may be modified while it is scheduled (if it has not yet been run). */
public class DelayedTask {
    final Task task;
    final Object lock = new Object();
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    private boolean cancelled;
    boolean scheduled;

    DelayedTask(ScheduledExecutorService executor_, Task task_) {
        executor = executor_;
        task = task_;
    }

    /** Schedules the task to run now. Pre-empts any previous scheduling. */
    public void triggerNow() {
        requestRunWithin(0L);
    }

    /** Requests that the task be run before the provided delay; does not pre-empt earlier requests. */
    public void requestRunWithin(final long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                final long remainingDelay = future.getDelay(TimeUnit.MILLISECONDS);
                if (remainingDelay > delayMillis) {
                    future.cancel(false);
                } else if (!scheduled) {
                    // the pending run already comes soon enough; nothing to do
                    return;
                }
            }

            schedule(delayMillis);
        }
    }

    /** Requests that the task be run after the provided delay; does not pre-empt later requests. */
    public void requestRunLater(final long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                final long remainingDelay = future.getDelay(TimeUnit.MILLISECONDS);
                if (remainingDelay < delayMillis) {
                    future.cancel(false);
                    if (AsyncProvider.state == 0) {
                        schedule(delayMillis);
                        return;
                    }
                }
                if (!scheduled) {
                    return;
                }
            }

            schedule(delayMillis);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;

            final ScheduledFuture<?> oldFuture = future;
            if (oldFuture != null) {
                oldFuture.cancel(false);
            }

            future = null;
        }
    }

    private void schedule(long millis) {
        scheduled = false;
        future = executor.schedule(new DelayedRunnable(this), millis, TimeUnit.MILLISECONDS);
    }
}
