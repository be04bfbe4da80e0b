package com.apptimize;

/** Where a new config snapshot came from: computed here, or received from the bridge peer. */
enum ChangeSource {
    LOCAL,
    BRIDGE
}
