package com.apptimize;

/** Runs a task on the calling thread; what it throws is logged, never passed on. */
final class SafeRunner {
    private SafeRunner() {
    }

    static void run(String tag, Runnable task) {
        run(tag, task, "");
    }

    static void run(String tag, Runnable task, String key) {
        try {
            task.run();
        } catch (Exception e) {
            Logger.errorAltTagThrowable(tag, key, e);
        }
    }
}
