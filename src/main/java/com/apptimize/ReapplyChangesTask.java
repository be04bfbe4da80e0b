package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** Re-applies the visual changes of the current experiments to the current activity. */
class ReapplyChangesTask extends Task {
    final ViewTracker tracker;
    final boolean fetchConfig;

    ReapplyChangesTask(ViewTracker tracker, boolean fetchConfig) {
        this.tracker = tracker;
        this.fetchConfig = fetchConfig;
    }

    @Override
    public void run() {
        final Object metadata = tracker.experimentManager.getMetadata();
        if (metadata instanceof JSONObject) {
            apply(tracker, (JSONObject) metadata);
        }
        if (fetchConfig) {
            tracker.editorSession.refresh();
        }
    }

    /** Applies a config response (change sets) on the current activity. */
    static void apply(final ViewTracker tracker, final JSONObject config) {
        tracker.executor.run(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                if (activity != null) {
                    tracker.handleConfigResponse(activity, config);
                }
            }
        });
    }
}
