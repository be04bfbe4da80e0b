/*
 * Relays every Android activity lifecycle event from the application to the ActivityStateListener
 * objects held by the hub, calling the matching listener method in the hub's iteration order. Each
 * of the seven callbacks reads Flags.enabled once per event; when it is true, only the first
 * listener receives the event.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Read again on every event, so each dispatch sees the hub's collection as it is at that
     * moment.
     */
    final ActivityCallbackHub hub;


    ActivityLifecycleDispatcher(ActivityCallbackHub hub) {

        this.hub = hub;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The flag is copied once before the loop, so it cannot change partway through one
        // dispatch; when it is true, the loop ends after the first listener.
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onCreated(activity);
            if (b) {
                break;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onStarted(activity);
            if (b) {
                break;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onResumed(activity);
            if (b) {
                break;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onPaused(activity);
            if (b) {
                break;
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onStopped(activity);
            if (b) {
                break;
            }
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onSaveInstanceState(activity);
            if (b) {
                break;
            }
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        final boolean b = Flags.enabled;
        for (ActivityStateListener callbacks : hub.callbacks) {
            callbacks.onDestroyed(activity);
            if (b) {
                break;
            }
        }

    }
}
