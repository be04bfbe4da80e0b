package com.apptimize;

import org.json.JSONObject;

/**
 * The recorded list of attribute maps, matched by MAP_LIST rules; the name only labels it.
 */
class HistoryCondition extends Condition {
    HistoryCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(TargetingRule.strings[18], name);
    }

    @Override
    Object getValue(EvaluationContext ctx) {
        return ctx.getHistory();
    }
}
