package com.apptimize;

/** A value of a tracked object changed: re-resolve its tracked node. */
final class ValueChangeEvent extends Task {
    final ObjectChangeListener owner;
    final ScreenInfo info;

    ValueChangeEvent(ObjectChangeListener owner, Object object, int observationType, ScreenInfo info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        info.updateConfig(owner.viewTracker.changeSetMatch);
    }
}
