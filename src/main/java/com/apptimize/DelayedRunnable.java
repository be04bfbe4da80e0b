package com.apptimize;

/** Runs the task of a {@link DelayedTask} when its scheduling fires. */
final class DelayedRunnable extends Task {
    final DelayedTask owner;

    DelayedRunnable(DelayedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.scheduled = true;
        }
        SafeRunner.run(DelayedTask.class.getSimpleName(), owner.task);
    }
}
