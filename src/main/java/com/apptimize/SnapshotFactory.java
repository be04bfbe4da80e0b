package com.apptimize;

import org.json.JSONObject;

/** Builds the snapshot of a rollout that is not evaluated, from the preset storage. Never throws. */
final class SnapshotFactory {
    private SnapshotFactory() {
    }

    static ConfigSnapshot create(final JSONObject stored, final ConfigContext context) {
        return new ConfigSnapshot(ConfigState.load(stored, context), null, null, null, null, null, null);
    }
}
