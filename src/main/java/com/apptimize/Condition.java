package com.apptimize;

import org.json.JSONObject;

/**
 * The input a targeting rule compares: a named value taken from the EvaluationContext.
 */
abstract class Condition {
    final String name;

    Condition(String name) {
        this.name = name;
    }

    /** Puts the name under the key TargetingRule.fromJson reads for this kind. */
    abstract void writeJson(JSONObject json);

    /** Whether string values compare as dotted versions. */
    boolean isVersion(EvaluationContext ctx) {
        return false;
    }

    /** The value to compare, or null when it is missing. */
    abstract Object getValue(EvaluationContext ctx);

    void onMissingValue() {
        Logger.debug(TargetingRule.logTag, "No value for " + name);
    }
}
