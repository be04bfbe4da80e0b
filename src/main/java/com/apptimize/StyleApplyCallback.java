/*
 * Applies a task's styles to the view tracker's change set and pushes the updated config to its
 * screen infos, but only if the style version still matches.
 */
package com.apptimize;

import android.app.Activity;

class StyleApplyCallback extends ActivityCallback {
    final StyleApplyTask task;

    StyleApplyCallback(StyleApplyTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(final Activity activity) {
        // A version mismatch means the change set moved on after this task was made, so the stale
        // styles are dropped.
        if (!Equality.equal(task.viewTracker.changeSetMatch.getVersion(), task.styleVersion)) {
            return;
        }

        task.viewTracker.changeSetMatch.setStyles(task.styles);
        for (ScreenInfo tracker : task.viewTracker.getAllViewInfos()) {
            tracker.updateConfig(task.viewTracker.changeSetMatch);
            // In debug mode only the first screen info gets the new config.
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }
}
