/*
 * Concrete signal event builder: self() returns this for chained setters, and build() passes the
 * builder to SignalEvent.
 */
package com.apptimize;

final class SignalEventBuilderImpl extends SignalEventBuilder<SignalEventBuilderImpl> {
    SignalEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected SignalEventBuilderImpl self() {
        return this;
    }

    @Override
    public SignalEvent build() {
        return new SignalEvent(this);
    }
}
