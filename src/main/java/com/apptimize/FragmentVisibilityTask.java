/*
 * Registers a fragment with the ViewTracker and pushes it as the foreground view, either as a
 * tracked fragment node or as an untracked marker.
 */
package com.apptimize;

import android.view.View;

class FragmentVisibilityTask extends Task {

    final ViewTracker tracker;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentVisibilityTask(ViewTracker tracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        tracker.objectMap.add(fragment);

        Boolean visible = tracker.visibilityMap.get(fragment);
        // With the filter off, every fragment is tracked; with it on, only fragments whose
        // visibilityMap entry is true, so a missing entry counts as hidden.
        boolean shouldTrack = !tracker.filterEnabled || visible != null && visible;

        // Set this fragment as foreground
        if (shouldTrack) {
            tracker.pushForegroundView(tracker.addFragmentNode(fragment, root, pageAdapterPosition), root);
            // In debug mode a tracked fragment falls through too, so it also gets applyTrackers
            // and a null foreground pushed after its node.
            if (!ViewTracker.debugMode) {
                return;
            }
        }

        tracker.applyTrackers(fragment);
        // Set the foreground to an "untracked fragment" marker
        tracker.pushForegroundView(null, root);
    }
}
