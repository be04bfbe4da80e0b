package com.apptimize;

import java.util.List;

/** Runs the callbacks of an image request, unless a newer request superseded it. */
class CompletionTask extends Task {
    private final ImageCache owner;
    private final int id;

    CompletionTask(ImageCache owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        List<Task> callbacks = owner.callbacks.remove(id);
        if (callbacks != null) {
            for (Task callback : callbacks) {
                callback.run();
            }
        }
    }
}
