/*
 * Event record carrying one payload string from its builder. writeFields adds the payload, and the
 * base class's default writeDetails makes the summary include it too.
 */
package com.apptimize;

import org.json.JSONObject;

class LabelEvent extends EventRecord {
    private final String payload;

    public static LabelEventBuilder<?> createBuilder() {
        return new LabelEventBuilderImpl(EventType.LABEL);
    }

    protected LabelEvent(LabelEventBuilder<?> builder) {
        super(builder);
        payload = builder.payload();
    }

    @Override
    protected void writeFields(JSONObject sink) {
        sink.put("", payload);
    }
}
