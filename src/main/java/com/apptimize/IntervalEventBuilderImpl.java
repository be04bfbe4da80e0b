/*
 * Concrete interval builder closing the self-type recursion.
 */
package com.apptimize;

final class IntervalEventBuilderImpl extends IntervalEventBuilder<IntervalEventBuilderImpl> {
    IntervalEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected IntervalEventBuilderImpl self() {
        return this;
    }

    @Override
    public IntervalEvent build() {
        // The event reads its fields from this builder.
        return new IntervalEvent(this);
    }
}
