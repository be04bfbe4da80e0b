package com.apptimize;

import android.app.Activity;

class StopCallback extends ActivityCallback {
    final ActivityTracker2 owner;

    StopCallback(ActivityTracker2 owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityTracker2.access$100(owner, activity);
    }
}
