/*
 * A condition whose value is looked up by its name in the context's values map; its JSON stores
 * that name under a shared key.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A user attribute.
 */
class PropertyCondition extends Condition {
    PropertyCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(TargetingRule.strings[23], name);
    }

    @Override
    Object getValue(EvaluationContext ctx) {
        return ctx.getValues().get(name);
    }
}
