/*
 * Adds an event time and a Metric to the shared event-record builder fields. Both setters return
 * self(), so they chain with the base setters in any order.
 */
package com.apptimize;

abstract class DurationEventBuilder<B extends DurationEventBuilder<B>> extends EventRecordBuilder<DurationEvent, B> {
    private long eventTime;
    private Metric metric;

    long eventTime() { return eventTime; }
    Metric metric() { return metric; }
    public B eventTime(long eventTime) { this.eventTime = eventTime; return self(); }
    public B metric(Metric metric) { this.metric = metric; return self(); }

    protected DurationEventBuilder(EventType type) {
        super(type);
    }
}
