/*
 * Event record with no fields of its own: its full JSON holds only the common fields, and its
 * summary holds only the type label.
 */
package com.apptimize;

import org.json.JSONObject;

class SignalEvent extends EventRecord {
    public static SignalEventBuilder<?> createBuilder() {
        return new SignalEventBuilderImpl(EventType.SIGNAL);
    }

    protected SignalEvent(SignalEventBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject sink) {
    }
}
