/*
 * Concrete keyed-map builder closing the self-type recursion.
 */
package com.apptimize;

final class KeyedMapEventBuilderImpl extends KeyedMapEventBuilder<KeyedMapEventBuilderImpl> {
    KeyedMapEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected KeyedMapEventBuilderImpl self() {
        return this;
    }

    @Override
    public KeyedMapEvent build() {
        // The event reads its fields from this builder.
        return new KeyedMapEvent(this);
    }
}
