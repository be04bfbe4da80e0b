/*
 * Self-typed builder for interval events holding start and end times, both zero until set.
 */
package com.apptimize;

abstract class IntervalEventBuilder<B extends IntervalEventBuilder<B>> extends EventRecordBuilder<IntervalEvent, B> {
    private long startTime;
    private long endTime;

    long startTime() { return startTime; }
    long endTime() { return endTime; }
    /**
     * Setters return self() so chained calls keep the concrete subclass type.
     */
    public B startTime(long startTime) { this.startTime = startTime; return self(); }
    public B endTime(long endTime) { this.endTime = endTime; return self(); }

    protected IntervalEventBuilder(EventType type) {
        super(type);
    }
}
