package com.apptimize;

/** Saves the preferences of a PreferenceStore when its sync timer fires. */
final class ConfigListener extends Task {
    private final PreferenceStore store;

    ConfigListener(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
