/*
 * Event record with a name, a Feature key and a map of extras, which the constructor copies from
 * the builder into an unmodifiable map. writeDetails writes the name and the feature's key, and
 * writeFields reuses it before adding the extras as a nested object, so the summary leaves the
 * extras out.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class KeyedMapEvent extends EventRecord {
    private final String name;
    private final Feature key;
    private final Map<String, Object> extras;

    public static KeyedMapEventBuilder<?> createBuilder() {
        return new KeyedMapEventBuilderImpl(EventType.KEYED_MAP);
    }

    protected KeyedMapEvent(KeyedMapEventBuilder<?> builder) {
        super(builder);
        name = builder.name();
        key = builder.key();
        extras = Collections.unmodifiableMap(new HashMap<>(builder.extras()));
    }

    @Override
    protected void writeFields(JSONObject sink) {
        writeDetails(sink);
        sink.put("", new JSONObject(extras));
    }

    @Override
    protected void writeDetails(JSONObject sink) {
        sink.put("", name);
        // key must not be null here, or serialization throws a NullPointerException.
        sink.put("", key.getKey());
    }
}
