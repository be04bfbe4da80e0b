package com.apptimize;

/** One link of the chain that lets each EnterExitListener prepare a new config (onEnter) before it goes live. */
class SyncDispatchTask extends AsyncDispatchTask {
    SyncDispatchTask(final ListNode<EnterExitListener> node, final Task completion, final BaseConfig config) {
        super(node, completion, config);
    }

    @Override
    void dispatch(final EnterExitListener listener) {
        listener.onEnter(this.config, ConfigStore.buildSyncTask(this.config, this.node.getNext(), this.completion));
    }
}
