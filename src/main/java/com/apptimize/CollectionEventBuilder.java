/*
 * Base for builders of CollectionEvents that holds the id and metric collections an event is built
 * from. The setters return self(), so chained calls keep the concrete builder type.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

abstract class CollectionEventBuilder<B extends CollectionEventBuilder<B>> extends EventRecordBuilder<CollectionEvent, B> {
    private Collection<Long> ids = new ArrayList<>();
    private Collection<Metric> metrics = new ArrayList<>();

    Collection<Long> ids() { return ids; }
    Collection<Metric> metrics() { return metrics; }
    /**
     * The given collection is stored as passed in, replacing the default empty list.
     */
    public B ids(Collection<Long> ids) { this.ids = ids; return self(); }
    public B metrics(Collection<Metric> metrics) { this.metrics = metrics; return self(); }

    protected CollectionEventBuilder(EventType type) {
        super(type);
    }
}
