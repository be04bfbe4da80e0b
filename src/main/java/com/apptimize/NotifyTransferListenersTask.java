/*
 * Passes the owning transfer's from state, to state and onOtherProcess callback to
 * onProcessTransition on each observer of its config store.
 */
package com.apptimize;

import java.util.Iterator;

/** @exclude */
class NotifyTransferListenersTask extends Task {

    final TransferTask owner;

    NotifyTransferListenersTask(TransferTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean debugEnabled = EventRecord.debugEnabled;
        for (Iterator iterator = this.owner.configStore.observers.iterator(); iterator.hasNext();) {
            ConfigObserver observer = (ConfigObserver) iterator.next();
            observer.onProcessTransition(this.owner.from, this.owner.to, this.owner.onOtherProcess);

            // As in NotifyListenersTask, a true debugEnabled flag, read once before the loop,
            // stops notification after the first observer.
            if (debugEnabled) {
                break;
            }
        }
    }

}
