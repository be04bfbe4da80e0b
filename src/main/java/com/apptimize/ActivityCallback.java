package com.apptimize;

import android.app.Activity;

/** Work to run on the UI thread against the activity attached to an {@link ActivityTaskRunner}. */
public abstract class ActivityCallback {

    public abstract void onActivity(Activity activity);

    public String describe() {
        return getClass().getName();
    }
}
