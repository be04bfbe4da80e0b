package com.apptimize;

/** Tells the observers on the main thread when a new snapshot differs from the previous one. */
class NotifyChangeTask extends PublishResultsTask {
    private final ConfigSnapshot previous;
    private final ConfigSnapshot current;
    private final ChangeSource source;

    NotifyChangeTask(final ConfigStore store, final ConfigSnapshot previous, final ConfigSnapshot current, final ChangeSource source) {
        super(store, null);
        this.previous = previous;
        this.current = current;
        this.source = source;
    }

    @Override
    public void run() {
        // A local evaluation is followed by PublishResultsTask; a peer's snapshot may change values under the same ids and keys.
        final boolean changed = this.previous == null || this.current == null
                ? this.previous != this.current
                : !this.previous.getExperimentIds().equals(this.current.getExperimentIds()) || !this.previous.getKeys().equals(this.current.getKeys());
        if (changed || this.source == ChangeSource.BRIDGE) {
            super.run();
        }
    }
}
