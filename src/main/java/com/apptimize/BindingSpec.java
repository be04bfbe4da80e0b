/*
 * Holds one property assignment of a change set, and writeTo appends it to the change set's JSON
 * under the properties entry for its action.
 */
package com.apptimize;

import org.json.JSONObject;

/** A property assignment of a change set; the value is in JSON form. */
class BindingSpec implements Mutation {
    private final String key;
    private final String type;
    private final Object value;
    private final ActionItem action;

    BindingSpec(String key, String type, Object value, ActionItem action) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.action = action;
    }

    String getKey() {
        return key;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    @Override
    public ActionItem getAction() {
        return action;
    }

    @Override
    public void writeTo(JSONObject changeSet) {
        // Builds a key, type and value object and lets MutationParser file it under the properties
        // list of this spec's action.
        MutationParser.add(changeSet, MutationParser.PROPERTIES, new JSONObject()
                .put(MutationParser.KEY, key).put(MutationParser.TYPE, type).put(MutationParser.VALUE, value), action);
    }

    @Override
    public String toString() {
        // Prints as key=value; type and action are left out.
        return key + '=' + value;
    }
}
