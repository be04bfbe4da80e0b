package com.apptimize;

import java.util.Collections;

/** Runs the action of an applied mutation or a fired rule: it becomes a targeting attribute. */
class ActionRunner {
    private final ViewTracker tracker;

    ActionRunner(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void run(ActionItem action) {
        if (action != null) {
            tracker.experimentManager.recordLocation(Collections.singletonList(action));
        }
    }
}
