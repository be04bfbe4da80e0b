package com.apptimize;

/** Walks a config tree with a visitor and scoped state stacks. */
class Collector extends BaseSession {
    Collector(final ConfigVisitor visitor) {
        super(visitor, null);
    }
}
