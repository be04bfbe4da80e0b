package com.apptimize;

import org.json.JSONObject;

/** One change of a change set: a property assignment or a triggered rule. */
interface Mutation {
    /** the attribute recorded when this mutation applies, or null */
    ActionItem getAction();

    /** adds this mutation to the change-set object, so that MutationParser reads it back */
    void writeTo(JSONObject changeSet);
}
