/*
 * Concrete string event builder: self() returns this so chained setters keep the type, and build()
 * hands the builder to StringEvent.
 */
package com.apptimize;

final class StringEventBuilderImpl extends StringEventBuilder<StringEventBuilderImpl> {
    StringEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected StringEventBuilderImpl self() {
        return this;
    }

    @Override
    public StringEvent build() {
        return new StringEvent(this);
    }
}
