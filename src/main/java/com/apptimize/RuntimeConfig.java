package com.apptimize;

/** A switch in the container's settings, read when asked. */
class RuntimeConfig {
    final StoreBacking store;
    private final String key;

    RuntimeConfig(StoreBacking store, String key) {
        this.store = store;
        this.key = key;
    }

    boolean isEnabled() {
        return Boolean.TRUE.equals(store.get(key));
    }
}
