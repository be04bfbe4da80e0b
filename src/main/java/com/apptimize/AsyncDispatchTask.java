package com.apptimize;

/** One link of the chain that lets each EnterExitListener leave a config (onExit) before the completion runs. */
class AsyncDispatchTask extends Task {
    final ListNode<EnterExitListener> node;
    final Task completion;
    final BaseConfig config;

    AsyncDispatchTask(final ListNode<EnterExitListener> node, final Task completion, final BaseConfig config) {
        this.node = node;
        this.completion = completion;
        this.config = config;
    }

    @Override
    public void run() {
        if (this.node != null) {
            this.dispatch(this.node.getValue());
        }
        else if (this.completion != null) {
            this.completion.run();
        }
    }

    /** Calls the listener with the rest of the chain as its continuation. */
    void dispatch(final EnterExitListener listener) {
        listener.onExit(this.config, ConfigStore.buildTask(this.config, this.node.getNext(), this.completion));
    }
}
