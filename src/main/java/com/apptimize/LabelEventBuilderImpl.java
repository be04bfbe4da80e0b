/*
 * Concrete label builder closing the self-type recursion.
 */
package com.apptimize;

final class LabelEventBuilderImpl extends LabelEventBuilder<LabelEventBuilderImpl> {
    LabelEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected LabelEventBuilderImpl self() {
        return this;
    }

    @Override
    public LabelEvent build() {
        // The event reads its payload from this builder.
        return new LabelEvent(this);
    }
}
