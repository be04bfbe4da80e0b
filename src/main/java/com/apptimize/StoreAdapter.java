/*
 * Wraps the container's shared settings map and returns a new typed view on each call; the runtime
 * and bridge views differ only in the key they read.
 */
package com.apptimize;

/** Typed views of the container's settings. */
class StoreAdapter {
    private final StoreBacking store;

    StoreAdapter(StoreBacking store) {
        this.store = store;
    }

    RuntimeConfig getRuntimeConfig() {
        return new RuntimeConfig(store, StoreBacking.ENABLED);
    }

    RuntimeConfig getBridgeConfig() {
        return new RuntimeConfig(store, StoreBacking.BRIDGE_ENABLED);
    }

    ConfigContext.LogSettings getLogSettings() {
        return new ConfigContext.LogSettings(store);
    }
}
