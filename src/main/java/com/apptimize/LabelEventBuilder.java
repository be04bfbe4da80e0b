/*
 * Self-typed builder for label events carrying one payload string.
 */
package com.apptimize;

abstract class LabelEventBuilder<B extends LabelEventBuilder<B>> extends EventRecordBuilder<LabelEvent, B> {
    private String payload;

    String payload() { return payload; }
    /**
     * Payload stays null unless set.
     */
    public B payload(String payload) { this.payload = payload; return self(); }

    protected LabelEventBuilder(EventType type) {
        super(type);
    }
}
