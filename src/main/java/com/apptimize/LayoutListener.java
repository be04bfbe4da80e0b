/*
 * On each global layout, gathers the node containers of every tracked screen, runs one
 * NodeUpdateTask per node synchronously on the tracker's executor, then flushes the tracker's
 * pending work.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

import java.util.HashSet;
import java.util.Set;

/** After a layout, re-collects the children of every tracked node and restores the views that left. */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener, NodeUpdater {
    final ViewTracker tracker;

    LayoutListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        // A set, so a node reached from several screens is updated once.
        final Set<NodeContainer> nodes = new HashSet<NodeContainer>();
        for (final ScreenInfo info : tracker.getAllViewInfos()) {
            info.addTo(nodes);
        }
        for (final NodeContainer node : nodes) {
            // Every node must be a MethodTracker, or the cast throws ClassCastException.
            tracker.executor.runSynchronously(taskFor((MethodTracker) node));
        }
        // Runs only after every node task has finished.
        tracker.flushPending();
    }

    Task taskFor(MethodTracker node) {
        return new NodeUpdateTask(this, node);
    }
}
