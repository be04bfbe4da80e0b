package com.apptimize;

/** Runs the caller's task, if any, once the store's listener chain is done. */
class CallbackTask extends Task {
    final ConfigStore store;
    private final Task task;

    CallbackTask(final ConfigStore store, final Task task) {
        this.store = store;
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task != null) {
            this.task.run();
        }
    }
}
