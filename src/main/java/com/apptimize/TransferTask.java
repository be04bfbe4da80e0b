/*
 * Records a process state change from one state to another, together with a callback. When run, it
 * passes a NotifyTransferListenersTask to SafeRunner.run under ConfigStore.TAG so each observer
 * hears about the transition.
 */
package com.apptimize;

/** @exclude */
class TransferTask extends Task {

    final ConfigStore configStore;

    final ProcessState from;

    final ProcessState to;

    final ProcessCallback onOtherProcess;

    TransferTask(ConfigStore configStore,
                 ProcessState from,
                 ProcessState to,
                 ProcessCallback onOtherProcess) {
        this.configStore = configStore;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;    }

    @Override
    public void run() {
        SafeRunner.run(ConfigStore.TAG, new NotifyTransferListenersTask(this));
    }

}
