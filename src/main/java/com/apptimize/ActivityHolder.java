package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

/** Holds the attached activity and the callbacks waiting to run against it. */
final class ActivityHolder {
    private final Queue<ActivityCallback> pending = new ArrayDeque<>();
    private WeakReference<Activity> current = new WeakReference<>(null);

    ActivityHolder(ActivityTaskRunner runner) {
    }

    synchronized void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /** Clears the current activity only if it is the given one. */
    synchronized void detach(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    synchronized Activity getActivity() {
        return current.get();
    }

    synchronized void enqueue(ActivityCallback callback) {
        pending.add(callback);
    }

    /** Removes and returns the next callback, or null if none is queued or the activity is no longer current. */
    synchronized ActivityCallback pollCallback(Activity activity) {
        return current.get() == activity ? pending.poll() : null;
    }
}
