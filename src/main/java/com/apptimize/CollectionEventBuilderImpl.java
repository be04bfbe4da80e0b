/*
 * Concrete builder that passes itself to CollectionEvent's constructor.
 */
package com.apptimize;

final class CollectionEventBuilderImpl extends CollectionEventBuilder<CollectionEventBuilderImpl> {
    CollectionEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected CollectionEventBuilderImpl self() {
        return this;
    }

    @Override
    public CollectionEvent build() {
        return new CollectionEvent(this);
    }
}
