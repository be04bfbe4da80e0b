package com.apptimize;

import java.util.Locale;

/** Kinds of event records, of trace-file entries, and the storage error event. */
public enum EventType {
    COLLECTION,
    DURATION,
    INTERVAL,
    KEYED_MAP,
    LABEL,
    SIGNAL,
    STRING,
    METHOD_CALL,
    EVENT,
    END,
    START,
    CALLBACK,
    ERROR;

    // The "type" value an event record carries when it is sent
    public String getLabel() {
        return name().toLowerCase(Locale.ROOT);
    }
}
