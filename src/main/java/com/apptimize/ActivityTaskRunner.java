/*
 * Runs tasks and activity callbacks while tracking the current activity and the thread that is
 * executing a task. onResume and onPause attach and detach the activity in an ActivityHolder.
 * Callbacks given to run are queued there and drained on the UI thread by resume, which is reached
 * through an ActivityDispatchTask posted with runOnUiThread. runSynchronously and resume save
 * runningThread and inTask, set them for the duration of the work and restore them in finally, and
 * the check methods read these fields to assert the caller's context. schedule and enqueue instead
 * hand tasks to a TaskRunner backed by the default thread pool.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Scheduler which can maintain an {@code Activity} reference for use by tasks
 */
public class ActivityTaskRunner {
    static final String logTag = ActivityTaskRunner.class.getSimpleName();

    /** holds the current activity and its pending callbacks */
    private final ActivityHolder activityHolder = new ActivityHolder(this);
    /** our task queue */
    private final TaskRunner taskQueue = new TaskRunner(ThreadPool.DEFAULT);
    /** the thread we're currently running on, or null if not running */
    Thread runningThread = null;
    /** whether we're in a task or not */
    private boolean inTask = false;
    /** current activity, or null */
    private Activity currentActivity = null;

    /**
     * The activity is attached before dispatching so that callbacks queued while no activity was
     * available are drained as soon as one resumes.
     */
    public void onResume(Activity a) {
        activityHolder.attach(a);
        dispatchPending();
    }

    public void onPause(Activity a) {
        activityHolder.detach(a);
    }

    /**
     * On the main thread the task runs at once through runSynchronously. From any other thread it
     * is wrapped and posted to the view, so it runs later on the view's thread.
     */
    public void post(View v, Task task) {
        if (DeviceUtils.isMainThread()) {
            runSynchronously(task);
            if (!ViewTracker.debugMode) return;
        }

        v.post(wrapTask(task));
    }

    private Task wrapTask(Task task) {
        return new WrapTask(this, task);
    }

    /** Run a task synchronously on the current thread */
    public synchronized void runSynchronously(Task task) {
        // The previous values are saved rather than cleared so that a task can call
        // runSynchronously again from inside itself; the outer call gets its own state back when
        // the inner one returns.
        Thread oldRunningThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean oldInTask = inTask;
        inTask = true;
        try {
            MainThread.execute(logTag, task);
        } finally {
            runningThread = oldRunningThread;
            inTask = oldInTask;
        }
    }

    /** Schedule a task on the task queue */
    public void schedule(final Task task) {
        enqueue(new ScheduledTask(this, task));
    }

    /** Schedule a task to be run on an activity */
    public void runOnActivity(Task task) {
        run(new RunOnActivityCallback(this, task));
    }

    /** Schedule a {@code ActivityCallback} if we are not on this thread*/
    public void run(final ActivityCallback settingsCallback) {
        // When called from inside a task on that same thread, the callback runs immediately
        // against the held activity. Otherwise it is queued in the holder and a dispatch is
        // requested.
        if (inTask && runningThread == Thread.currentThread()) {
            try {
                // logCallback is matched by popCall in the finally block, so the trace stays
                // balanced even if the callback throws.
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logCallback(settingsCallback);
                }
                settingsCallback.onActivity(activityHolder.getActivity());
            } finally {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.popCall();
                }
            }
            if (!ViewTracker.debugMode) return;
        }

        activityHolder.enqueue(settingsCallback);
        dispatchPending();
    }

    /** Dispatch all pending callbacks */
    private void dispatchPending() {
        // With no attached activity nothing is posted, and callbacks stay queued in the holder
        // until the next onResume calls dispatchPending again.
        final Activity activity = activityHolder.getActivity();
        if (activity == null) {
            Logger.warning(logTag, messages[0]);
            return;
        }

        activity.runOnUiThread(new ActivityDispatchTask(this, activity));
    }

    /** Run the pending callbacks for the given activity */
    synchronized void resume(Activity activity) {
        boolean debugMode = ViewTracker.debugMode;
        // A dispatch posted for an activity that is no longer the held one is ignored without
        // polling any callback.
        if (activityHolder.getActivity() != activity) {
            Logger.debug(logTag, messages[7]);
            return;
        }

        Thread oldRunningThread = runningThread;
        this.runningThread = Thread.currentThread();
        boolean oldInTask = inTask;
        inTask = true;
        Activity oldActivity = currentActivity;
        this.currentActivity = activity;
        try {
            ActivityCallback nextTask = activityHolder.pollCallback(activity);
            // The queue is polled again after each callback, so callbacks added while the loop
            // runs are drained in this same pass.
            while (nextTask != null) {
                MainThread.execute(logTag, new TrackedTaskRunner(this, nextTask, activity));
                nextTask = activityHolder.pollCallback(activity);
                if (debugMode) break;
            }
        } finally {
            this.runningThread = oldRunningThread;
            this.inTask = oldInTask;
            this.currentActivity = oldActivity;
        }

    }

    public void enqueue(Task task) {
        taskQueue.execute(task);
    }

    public void checkMainThread() {
        if (!SdkSettings.debugChecks) return;
        // This check is enforced only when SdkSettings.debugChecks is set. It compares against the
        // thread recorded by runSynchronously or resume, so outside those methods runningThread is
        // null or another thread and the check throws.
        if (runningThread != Thread.currentThread()) {
            Logger.errorAltTag(logTag, messages[4]);
            throw new IllegalStateException(messages[3]);
        }
    }

    public void checkWorkerThread() { checkMainThread(); }

    public void prepareSnapshot() { checkMainThread(); }

    public void prepareRestore() { checkMainThread(); }

    public void checkActivity(Activity activity) {
        // The comparison is by reference, so a different instance of the same activity class
        // fails.
        if (activityHolder.getActivity() != activity) {
            Logger.errorAltTag(logTag, messages[6]);
            throw new IllegalStateException(messages[5]);
        }
    }

    public void checkRunning() {
        checkMainThread();
        // The inTask test runs even when debugChecks is off. inTask is true only while
        // runSynchronously or resume is executing.
        if (!inTask) {
            Logger.errorAltTag(logTag, messages[1]);
            throw new IllegalStateException(messages[2]);
        }
    }

    private static final String[] messages;

    // strings are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        messages = encoded;
    }
}
