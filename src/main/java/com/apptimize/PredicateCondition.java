package com.apptimize;

import org.json.JSONObject;

/**
 * A boolean flag, such as a sampled condition.
 */
class PredicateCondition extends Condition {
    PredicateCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(TargetingRule.strings[24], name);
    }

    @Override
    Object getValue(EvaluationContext ctx) {
        return ctx.getFlags().get(name);
    }
}
