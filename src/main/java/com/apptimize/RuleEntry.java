package com.apptimize;

import org.json.JSONObject;

/** A rule of a change set: its action runs when the node fires the trigger. */
class RuleEntry implements Mutation {
    private final String trigger;
    private final ActionItem action;

    RuleEntry(String trigger, ActionItem action) {
        this.trigger = trigger;
        this.action = action;
    }

    String getTrigger() {
        return trigger;
    }

    @Override
    public ActionItem getAction() {
        return action;
    }

    @Override
    public void writeTo(JSONObject changeSet) {
        MutationParser.add(changeSet, MutationParser.RULES, new JSONObject().put(MutationParser.TRIGGER, trigger), action);
    }

    @Override
    public String toString() {
        return trigger + ':' + action;
    }
}
