/*
 * Keeps the activity state listeners that receive lifecycle events, and adapts two other listener
 * kinds onto that list. registerCallbacks wraps an ActivityLifecycleCallbacks in a listener that
 * forwards each event one to one. The fragment variant rides on registerCallbacks: each activity
 * created afterwards gets one shared set of fragment lifecycle callbacks that forward to the
 * FragmentLifecycleListener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the listeners that {@link ActivityLifecycleDispatcher} feeds. */
class ActivityCallbackHub implements ActivityLifecycleSource, LifecycleSource {
    /**
     * Copy-on-write so a listener can be added while events are being delivered: an iteration
     * works on a snapshot and never throws ConcurrentModificationException.
     */
    final List<ActivityStateListener> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(ActivityStateListener listener) {
        callbacks.add(listener);
    }

    /** Tells the listener of the fragments of every activity created from now on. */
    @Override
    public void addListener(final FragmentLifecycleListener listener) {
        // One callbacks object serves every activity; the fragment manager passes it the fragment,
        // from which the activity is taken.
        final FragmentManager.FragmentLifecycleCallbacks fragments = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                // The activity comes from the fragment, not from the context argument, and is
                // passed alongside it.
                listener.onFragmentAttached(f, f.getActivity());
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                listener.onFragmentViewCreated(f, v);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                listener.onFragmentViewDestroyed(f);
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                listener.onFragmentDestroyed(f);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                listener.onFragmentDetached(f);
            }
        };
        registerCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity) {
                // recursive=true also covers child fragments nested in fragments. Activities
                // created before this listener was added never get the callbacks.
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(fragments, true);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void registerCallbacks(final ActivityLifecycleCallbacks cb) {
        // Each call adds a new wrapper, so registering the same callbacks twice delivers every
        // event to it twice; nothing here removes one.
        callbacks.add(new ActivityStateListener() {
            @Override
            public void onCreated(Activity activity) {
                cb.onActivityCreated(activity);
            }

            @Override
            public void onStarted(Activity activity) {
                cb.onActivityStarted(activity);
            }

            @Override
            public void onResumed(Activity activity) {
                cb.onActivityResumed(activity);
            }

            @Override
            public void onPaused(Activity activity) {
                cb.onActivityPaused(activity);
            }

            @Override
            public void onStopped(Activity activity) {
                cb.onActivityStopped(activity);
            }

            @Override
            public void onSaveInstanceState(Activity activity) {
                cb.onActivitySaveInstanceState(activity);
            }

            @Override
            public void onDestroyed(Activity activity) {
                cb.onActivityDestroyed(activity);
            }
        });
    }
}
