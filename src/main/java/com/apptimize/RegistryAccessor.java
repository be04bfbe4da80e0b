/*
 * Schema type for arrays: serializes as the base array schema plus an items entry built from the
 * item schema.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

/** Describes an array whose items have the given schema. */
class RegistryAccessor extends Accessor<JSONArray> {
    private final Accessor<?> itemSchema;

    RegistryAccessor(Accessor<?> itemSchema) {
        super("array", JSONArray.class);
        this.itemSchema = itemSchema;
    }

    @Override
    protected JSONObject serialize(String key) {
        // The item schema gets the same key as the array itself.
        return super.serialize(key).put("items", itemSchema.serialize(key));
    }
}
