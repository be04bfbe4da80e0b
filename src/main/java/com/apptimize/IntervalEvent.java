/*
 * Event record with a start time and an end time, both written by writeFields. Its writeDetails is
 * empty, so the base summary JSON holds only the event type.
 */
package com.apptimize;

import org.json.JSONObject;

class IntervalEvent extends EventRecord {
    private long startTime;
    private long endTime;

    public static IntervalEventBuilder<?> createBuilder() {
        return new IntervalEventBuilderImpl(EventType.INTERVAL);
    }

    protected IntervalEvent(IntervalEventBuilder<?> builder) {
        super(builder);
        startTime = builder.startTime();
        endTime = builder.endTime();
    }

    @Override
    protected void writeFields(JSONObject sink) {
        sink.put("", startTime);
        sink.put("", endTime);
    }

    @Override
    protected void writeDetails(JSONObject sink) {
    }
}
