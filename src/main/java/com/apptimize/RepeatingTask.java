package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper around {@link ScheduledExecutorService} which schedules {@code Task} for repeated
 * executions based on the most recent fixed delay and timestamp of the last run.
 */
public class RepeatingTask {
    private final Task task;
    /**
     * Last scheduled task, or {@code null} when nothing is scheduled.
     */
    private ScheduledFuture<?> future;

    long lastRunTime;

    private long intervalMillis;

    private final ScheduledExecutorService executor;

    private final Clock clock;

    private boolean paused = true;

    private boolean destroyed;

    /**
     * When set, the next scheduling starts the task without delay.
     */
    private boolean restartPending;

    RepeatingTask(ScheduledExecutorService executor, Task task, Long lastRunTimeStamp, Clock clock) {
        this.clock = clock;
        this.task = new TimestampedRunTask(this, clock, task);
        this.executor = executor;
        this.lastRunTime = lastRunTimeStamp != null ? clock.toClockTime(lastRunTimeStamp) : clock.now();
    }

    /**
     * Destroy the instance by cancelling {@link #future}. This instance shouldn't be used anymore.
     */
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        cancelFuture();
        destroyed = true;
    }

    /**
     * Schedules the task from its last run time and leaves the paused state. Does nothing if
     * destroyed or already started.
     */
    public synchronized void startImmediately() {
        if (destroyed || !paused) {
            return;
        }
        cancelFuture();

        scheduleNext(null);

        paused = false;
    }

    /**
     * Unpauses the task and schedules its next run without delay.
     */
    public synchronized void start() {
        if (destroyed || !paused) {
            return;
        }
        paused = false;
        reschedule();
    }

    /**
     * Runs the task without delay and then at the current interval. While paused, the immediate
     * run is kept for the next start.
     */
    public synchronized void reschedule() {
        if (destroyed) {
            return;
        }
        restartPending = true;
        if (paused) {
            return;
        }
        cancelFuture();
        scheduleNext(null);
    }

    public synchronized void setIntervalMillis(long newIntervalMillis) {
        if (destroyed) {
            return;
        }
        boolean intervalChanged = this.intervalMillis != newIntervalMillis;
        this.intervalMillis = newIntervalMillis;
        if (this.paused) {
            return;
        }
        if (intervalChanged || this.future == null) {
            cancelFuture();
            scheduleNext(null);
        }
    }

    private void cancelFuture() {
        if (this.future != null) {
            this.future.cancel(/* mayInterruptIfRunning= */ false);
            this.future = null;
        }
    }

    /**
     * Schedules the next run. Without a pending restart, the initial delay is
     * {@code initialDelayOverride} if given, else what remains of the interval since
     * {@link #lastRunTime}; it is kept between 0 and the interval.
     */
    private void scheduleNext(Long initialDelayOverride) {
        long initialDelayMillis;
        if (restartPending) {
            initialDelayMillis = 0L;
            restartPending = false;
            this.future =
                    this.executor.scheduleWithFixedDelay(
                            task, initialDelayMillis, intervalMillis, TimeUnit.MILLISECONDS);
            return;
        }
        if (initialDelayOverride != null) {
            initialDelayMillis = initialDelayOverride;
        } else {
            initialDelayMillis = intervalMillis - (clock.now() - this.lastRunTime);
        }
        if (initialDelayMillis < 0L) {
            initialDelayMillis = 0L;
        }
        if (initialDelayMillis > intervalMillis) {
            initialDelayMillis = intervalMillis;
        }
        this.future =
                this.executor.scheduleWithFixedDelay(
                        task, initialDelayMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }
}
