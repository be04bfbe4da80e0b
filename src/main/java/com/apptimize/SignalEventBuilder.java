/*
 * Self-typed builder base for signal events, with no fields of its own.
 */
package com.apptimize;

abstract class SignalEventBuilder<B extends SignalEventBuilder<B>> extends EventRecordBuilder<SignalEvent, B> {
    protected SignalEventBuilder(EventType type) {
        super(type);
    }
}
