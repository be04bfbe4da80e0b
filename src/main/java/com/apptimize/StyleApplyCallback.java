package com.apptimize;

import android.app.Activity;

class StyleApplyCallback extends ActivityCallback {
    final StyleApplyTask task;

    StyleApplyCallback(StyleApplyTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(final Activity activity) {
        if (!Equality.equal(task.owner.styleHolder.getVersion(), task.styleVersion)) {
            return;
        }

        task.owner.styleHolder.setStyles(task.styles);
        for (ViewTracker2 tracker : task.owner.getTrackers()) {
            tracker.updateConfig(task.owner.styleHolder);
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }
}
