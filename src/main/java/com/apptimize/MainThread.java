package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks guarded, and on the main thread while the caller waits. */
final class MainThread {
    private static final String TAG = MainThread.class.getSimpleName();
    private static final MainThread INSTANCE = new MainThread();

    private MainThread() {
    }

    /** Runs the task now on this thread; what it throws is logged. */
    static void execute(String tag, Task task) {
        TraceLogger trace = TraceLogger.instance;
        if (trace != null) {
            trace.logEvent(task);
        }
        try {
            task.run();
        } catch (Exception e) {
            Logger.errorAltTagThrowable(tag, task.describe(), e);
        } finally {
            if (trace != null) {
                trace.popCall();
            }
        }
    }

    /** Posts the task to the main thread. */
    static void post(final String tag, final Task task) {
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            execute(tag, task);
            return;
        }
        new Handler(looper).post(() -> execute(tag, task));
    }

    /** Runs the task on the main thread and waits until it is done. */
    static void runSync(Task task) {
        Looper looper = Looper.getMainLooper();
        if (looper == null || DeviceUtils.isMainThread()) {
            execute(TAG, task);
            return;
        }
        final TaskHolder holder = new TaskHolder(INSTANCE, task);
        new Handler(looper).post(() -> {
            execute(TAG, holder.task);
            synchronized (holder) {
                holder.completed = true;
                holder.notifyAll();
            }
        });
        boolean interrupted = false;
        synchronized (holder) {
            while (!holder.completed) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    static void runAndWait(Task task) {
        runSync(task);
    }

    static Long getThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }
}
