package com.apptimize;

/** @exclude */
class ResetAndNotifyTask extends Task {

    final RefreshTimerTask owner;

    ResetAndNotifyTask(RefreshTimerTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.owner.timer.pendingRefresh = null;

            this.owner.timer.refresh();
        }
    }

}
