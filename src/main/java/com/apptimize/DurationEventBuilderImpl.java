/*
 * Concrete builder for DurationEvent. self() returns this, so chained setters keep this type, and
 * build() passes the builder to DurationEvent.
 */
package com.apptimize;

final class DurationEventBuilderImpl extends DurationEventBuilder<DurationEventBuilderImpl> {
    DurationEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected DurationEventBuilderImpl self() {
        return this;
    }

    @Override
    public DurationEvent build() {
        return new DurationEvent(this);
    }
}
