package com.apptimize;

import org.json.JSONObject;

/**
 * A device or app fact; one that starts with a digit compares as a dotted version.
 */
class ScopedCondition extends Condition {
    ScopedCondition(String expression, ConfigContext scope) {
        super(expression);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(TargetingRule.strings[31], name);
    }

    @Override
    boolean isVersion(EvaluationContext ctx) {
        Object value = getValue(ctx);
        return value instanceof String && !((String) value).isEmpty() && Character.isDigit(((String) value).charAt(0));
    }

    @Override
    Object getValue(EvaluationContext ctx) {
        return ctx.getAttributes().get(name);
    }
}
