/*
 * Self-typed builder base for string events that holds an optional payload; the public setter
 * returns self() for chaining.
 */
package com.apptimize;

abstract class StringEventBuilder<B extends StringEventBuilder<B>> extends EventRecordBuilder<StringEvent, B> {
    private String payload;

    String payload() { return payload; }
    public B payload(String payload) { this.payload = payload; return self(); }

    protected StringEventBuilder(EventType type) {
        super(type);
    }
}
