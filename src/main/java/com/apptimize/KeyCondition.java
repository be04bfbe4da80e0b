package com.apptimize;

import org.json.JSONObject;

/**
 * The member set of a group, matched by INTERSECTS; the key also names a URL template in the overrides.
 */
class KeyCondition extends Condition {
    final String key;

    KeyCondition(String key) {
        super(key);
        this.key = key;
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(TargetingRule.strings[20], key);
    }

    @Override
    Object getValue(EvaluationContext ctx) {
        return ctx.getGroups().get(key);
    }
}
