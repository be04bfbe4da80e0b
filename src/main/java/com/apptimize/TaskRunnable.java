package com.apptimize;

/** Runs a task and logs what it throws, so that a failing task cannot crash the thread it runs on. */
final class TaskRunnable implements Runnable {
    private static final String TAG = TaskRunnable.class.getSimpleName();
    // hidden constant: the message logged when the task fails
    private static final String FAILED = "";

    private final Task task;

    TaskRunnable(Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.errorAltTagThrowable(TAG, FAILED, t);
        }
    }
}
