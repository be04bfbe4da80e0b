/*
 * Calls onConfigUpdated on each observer registered in the parent's config store, in iteration
 * order.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyListenersTask extends Task {

    final PublishResultsTask parent;

    NotifyListenersTask(PublishResultsTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // The flag is read once before the loop, so a change made during notification does not
        // affect this pass.
        boolean debugEnabled = EventRecord.debugEnabled;
        for (Iterator iterator = this.parent.configStore.observers.iterator(); iterator.hasNext();) {
            ConfigObserver observer = (ConfigObserver) iterator.next();
            observer.onConfigUpdated();

            // When debugEnabled is true, only the first observer is notified.
            if (debugEnabled) {
                break;
            }
        }
    }
}
