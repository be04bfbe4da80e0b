/*
 * Self-typed builder for keyed-map events holding a name, a Feature key and an extras map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

abstract class KeyedMapEventBuilder<B extends KeyedMapEventBuilder<B>> extends EventRecordBuilder<KeyedMapEvent, B> {
    private String name;
    private Feature key;
    /**
     * Starts as an empty HashMap, so extras() is non-null until replaced.
     */
    private Map<String, Object> extras = new HashMap<>();

    String name() { return name; }
    Feature key() { return key; }
    Map<String, Object> extras() { return extras; }
    public B name(String name) { this.name = name; return self(); }
    public B key(Feature key) { this.key = key; return self(); }
    /**
     * Stores the given map itself, so later changes to it show through; null is accepted.
     */
    public B extras(Map<String, Object> extras) { this.extras = extras; return self(); }

    protected KeyedMapEventBuilder(EventType type) {
        super(type);
    }
}
