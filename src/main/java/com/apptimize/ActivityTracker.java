/*
 * Tracks whether the app is in the foreground by keeping a weak set of live activities fed by
 * lifecycle callbacks. When the first activity is added, the state moves to FOREGROUND. When the
 * last one is removed, the state moves to PENDING_BACKGROUND and a delayed task is armed.
 * notifyForegroundListeners then completes the move to BACKGROUND unless an activity has started
 * again in the meantime. State and the activity set are guarded by the tracker's monitor, and
 * listeners are always called after the lock is released. The static current field lets update()
 * re-announce the present state to the newest tracker's listeners.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements AppStateMonitor {

    private static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * Index 0 is logged when a background check is requested while already pending or in the
     * background; index 1 is logged when an activity starts while already in the foreground.
     */
    private static final String[] MESSAGES = new String[] { decode(""), decode("") };

    /**
     * Guarded by this object's monitor; starts as BACKGROUND and moves among FOREGROUND,
     * PENDING_BACKGROUND and BACKGROUND.
     */
    private AppState state;
    /**
     * Copy-on-write, so the notification loops can iterate outside the lock while other threads
     * add listeners, without a ConcurrentModificationException.
     */
    private List<GuardedAppStateListener> listeners;


    private final AppConfigStore eventSink;
    /**
     * Weak keys let an activity drop out of the set once it is garbage collected, even if no
     * removal callback arrives for it.
     */
    private Set<Activity> activities;
    private DelayedTask backgroundTimer;
    /** the tracker that {@link #update()} refreshes: the last one created */
    private static volatile ActivityTracker current;


    public ActivityTracker(ActivityLifecycleSource activityCallbacksSource, RuleContext base, AppConfigStore eventSink) {
        listeners = new CopyOnWriteArrayList<>();
        activities = Collections.newSetFromMap(new WeakHashMap<Activity,Boolean>());

        // The task's runnable holds this tracker, and requestRunLater re-arms it on each
        // background check.
        backgroundTimer = base.getTaskFactory().createTask(new BackgroundCheckRunnable(this));
        state = AppState.BACKGROUND;
        this.eventSink = eventSink;
        current = this;

        // With a null source no callbacks are registered, so the set changes only through direct
        // calls to onActivityAdded and onActivityRemoved.
        if (null != activityCallbacksSource) {
            activityCallbacksSource.registerCallbacks(new ActivityCallbackBridge(this));
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key cycles every five positions; for example, index 7 gives 7 % 5 = 2, so the
            // key is 46.
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 121;
            case 1:
                return 44;
            case 2:
                return 46;
            case 3:
                return 69;
            default:
                return 116;
        }
    }


    @Override
    public void addListener(AppStateListener l) {
        // The list does no duplicate check, so adding the same listener twice wraps it twice and
        // it is notified twice.
        listeners.add(new GuardedAppStateListener(eventSink, l));
    }

    @Override
    public synchronized boolean isInForeground() {
        // PENDING_BACKGROUND still counts as foreground until the delayed check completes.
        return AppState.BACKGROUND != state;
    }

    /** Tells the listeners the present state, once the config store's gate has changed. */
    static void update() {
        // The volatile field is read once, so a tracker created during this call cannot mix its
        // state with the old tracker's listeners.
        final ActivityTracker tracker = current;
        if (tracker == null) {
            return;
        }
        AppState now;
        Activity activity = null;
        // The state and an activity are snapshotted under the lock; the loop keeps the last
        // element in the weak set's unordered iteration, or null if the set is empty.
        synchronized (tracker) {
            now = tracker.state;
            for (Activity a : tracker.activities) {
                activity = a;
            }
        }
        for (AppStateListener listener : tracker.listeners) {
            // PENDING_BACKGROUND matches neither branch, so during the delay no listener is told
            // anything.
            if (AppState.FOREGROUND == now) {
                listener.onEnteredForeground(activity);
            } else if (AppState.BACKGROUND == now) {
                listener.onEnteredBackground();
            }
        }
    }

    /**
     * Only a PENDING_BACKGROUND state becomes BACKGROUND and notifies onEnteredBackground; in
     * FOREGROUND, for example after an activity restarted within the delay, the call does nothing.
     */
    final void notifyForegroundListeners() {
        boolean gaveListeners = false;
        synchronized (this) {
            if (AppState.PENDING_BACKGROUND == state) {
                state = AppState.BACKGROUND;
                gaveListeners = true;
            }
        }

        if (gaveListeners) {
            for (AppStateListener listener : listeners) {
                listener.onEnteredBackground();
            }
        }
    }

    private synchronized void scheduleBackgroundCheck() {
        // Only FOREGROUND reaches this branch, so repeated removals cannot re-arm the timer.
        if ((state != AppState.PENDING_BACKGROUND) && (state != AppState.BACKGROUND)) {
            state = AppState.PENDING_BACKGROUND;
            // the background transition completes after a 600 ms delay
            backgroundTimer.requestRunLater(600L);
        } else {
            Logger.warningAltTag(TAG, MESSAGES[0]);
        }
    }

    /**
     * From BACKGROUND, listeners get onEnteredForeground; from PENDING_BACKGROUND, the state
     * returns quietly to FOREGROUND, so a quick activity switch produces no background or
     * foreground events.
     */
    private void onActivityStarted(Activity activity) {
        boolean gaveListeners = false;
        synchronized(this) {
            switch (state) {
                case FOREGROUND:
                    Logger.warningAltTag(TAG, MESSAGES[1]);
                    break;
                case PENDING_BACKGROUND:
                    // the pending background transition is cancelled without notifying
                    state = AppState.FOREGROUND;
                    break;
                case BACKGROUND:
                    state = AppState.FOREGROUND;
                    gaveListeners = true;
                    break;
            }
        }
        if( gaveListeners ) {
            for (AppStateListener listener : listeners) {
                listener.onEnteredForeground(activity);
            }
        }
    }


    final void onActivityAdded(Activity activity) {
        boolean ready = false;
        synchronized (this) {
            // ready is true only when this activity is the first one in an empty set, so later
            // activities do not re-trigger a start.
            ready = activities.isEmpty();
            activities.add(activity);
        }
        if (ready) {
            onActivityStarted(activity);
        }
    }
    final void onActivityRemoved(Activity activity) {
        boolean scheduleCheck = false;
        synchronized (this) {
            // Unknown or already-removed activities are ignored, which makes duplicate removal
            // callbacks harmless.
            if (!activities.contains(activity)) {
                return;
            }
            activities.remove(activity);
            // Only the removal that empties the set schedules the background check.
            scheduleCheck = activities.isEmpty();
        }
        if (scheduleCheck) {
            scheduleBackgroundCheck();
        }
    }
}
