package com.apptimize;

/** @exclude */
class ResetAndNotifyTask extends Task {

    final RefreshTrigger owner;

    ResetAndNotifyTask(RefreshTrigger owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.owner.refresher.pendingRefresh = null;

            this.owner.refresher.refresh();
        }
    }

}
