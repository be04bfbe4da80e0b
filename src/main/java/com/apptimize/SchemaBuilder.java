package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Builds the schema of a JSON object from its fields. */
public class SchemaBuilder {
    private final Map<String, Accessor<?>> fields = new LinkedHashMap<String, Accessor<?>>();

    public SchemaBuilder field(String name, Accessor<?> type) {
        fields.put(name, type);
        return this;
    }

    public Accessor<JSONObject> build() {
        return new JsonMapSerializer(fields);
    }
}
