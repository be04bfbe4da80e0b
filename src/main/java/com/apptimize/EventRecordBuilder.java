/*
 * Base of the fluent builders for event records. It holds the fields every kind shares and exposes
 * them through package-private getters for a record's constructor to read. B is the concrete
 * builder type, so each setter returns self() and chains with subclass setters without casts.
 * Subclasses implement self() as return this and build() to make the record.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Collects the fields of an EventRecord; each event kind's builder adds its own fields. */
public abstract class EventRecordBuilder<C extends EventRecord, B extends EventRecordBuilder<C, B>> {
    private final EventType type;
    private String label;
    /**
     * Long fields left unset stay 0.
     */
    private long timestamp;
    private long sessionStart;
    private long sessionEnd;
    private long sequenceNumber;
    private long eventIndex;
    /**
     * Starts empty. attributes() stores the caller's map reference itself, so later changes to
     * that map show in the builder.
     */
    private Map<String, Object> attributes = new HashMap<>();

    protected EventRecordBuilder(EventType type) {
        this.type = type;
    }

    protected abstract B self();

    public abstract C build();

    EventType type() { return type; }
    String label() { return label; }
    long timestamp() { return timestamp; }
    long sessionStart() { return sessionStart; }
    long sessionEnd() { return sessionEnd; }
    long sequenceNumber() { return sequenceNumber; }
    long eventIndex() { return eventIndex; }
    Map<String, Object> attributes() { return attributes; }

    public B label(String label) { this.label = label; return self(); }
    public B timestamp(long timestamp) { this.timestamp = timestamp; return self(); }
    public B sessionStart(long sessionStart) { this.sessionStart = sessionStart; return self(); }
    public B sessionEnd(long sessionEnd) { this.sessionEnd = sessionEnd; return self(); }
    public B sequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; return self(); }
    public B eventIndex(long eventIndex) { this.eventIndex = eventIndex; return self(); }
    public B attributes(Map<String, Object> attributes) { this.attributes = attributes; return self(); }
}
