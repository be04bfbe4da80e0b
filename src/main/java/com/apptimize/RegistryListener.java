package com.apptimize;

/** Re-applies the visual changes when a tracked value changes. */
class RegistryListener implements ValueCallback {
    final ViewTracker tracker;

    RegistryListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void accept(Object value, int attributeId) {
        tracker.scheduleRefresh(false);
    }
}
