package com.apptimize;

import java.util.concurrent.ConcurrentHashMap;

/** The settings of the service container, by key: runtime switch, bridge, remote logs. */
class StoreBacking extends ConcurrentHashMap<String, Object> {
    static final String ENABLED = "enabled";
    static final String BRIDGE_ENABLED = "bridgeEnabled";
    static final String REMOTE_LOGS = "remoteLogs";
    static final String REMOTE_LOG_LEVEL = "remoteLogLevel";

    StoreBacking() {
        put(ENABLED, Boolean.TRUE);
        put(BRIDGE_ENABLED, Boolean.FALSE);
        put(REMOTE_LOGS, Boolean.FALSE);
        put(REMOTE_LOG_LEVEL, ApptimizeOptions.LogLevel.WARNING);
    }
}
