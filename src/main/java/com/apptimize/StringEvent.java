/*
 * Event record that stores one payload string taken from its builder and writes it in writeFields.
 * The default writeDetails reuses writeFields, so the summary includes the payload as well.
 */
package com.apptimize;

import org.json.JSONObject;

class StringEvent extends EventRecord {
    private final String payload;

    public static StringEventBuilder<?> createBuilder() {
        return new StringEventBuilderImpl(EventType.STRING);
    }

    protected StringEvent(StringEventBuilder<?> builder) {
        super(builder);
        payload = builder.payload();
    }

    @Override
    protected void writeFields(JSONObject sink) {
        sink.put("", payload);
    }
}
