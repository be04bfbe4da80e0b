/*
 * Converts between a change-set JSON object and Mutation objects. parse reads the "properties"
 * array into BindingSpec entries and then the "rules" array into RuleEntry entries, so property
 * mutations come first in the result. add is the writing side: it appends an item to the array
 * named by kind, creating that array on first use.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the mutations of a change-set object, the inverse of Mutation.writeTo. */
final class MutationParser {
    static final String PROPERTIES = "properties";
    static final String RULES = "rules";
    static final String KEY = "key";
    static final String TYPE = "type";
    static final String VALUE = "value";
    static final String TRIGGER = "trigger";
    static final String ACTION = "action";

    private MutationParser() {
    }

    static List<Mutation> parse(JSONObject changeSet) {
        final List<Mutation> mutations = new ArrayList<Mutation>();
        final JSONArray properties = changeSet.optJSONArray(PROPERTIES);
        // Missing arrays are skipped, so {} parses to an empty list. A property needs "key"
        // (getString throws otherwise), while a missing "type" reads as an empty string.
        for (int i = 0; properties != null && i < properties.length(); i++) {
            final JSONObject item = properties.getJSONObject(i);
            mutations.add(new BindingSpec(item.getString(KEY), item.optString(TYPE), item.opt(VALUE), action(item)));
        }
        final JSONArray rules = changeSet.optJSONArray(RULES);
        for (int i = 0; rules != null && i < rules.length(); i++) {
            final JSONObject item = rules.getJSONObject(i);
            mutations.add(new RuleEntry(item.getString(TRIGGER), action(item)));
        }
        return mutations;
    }

    private static ActionItem action(JSONObject item) {
        final JSONObject action = item.optJSONObject(ACTION);
        return action == null ? null : new ActionItem(JsonUtils.toMap(action));
    }

    /** Appends an item, with its action if any, to the change set's array of that kind. */
    static void add(JSONObject changeSet, String kind, JSONObject item, ActionItem action) {
        JSONArray items = changeSet.optJSONArray(kind);
        if (items == null) {
            changeSet.put(kind, items = new JSONArray());
        }
        // The action map is stored under "action" inside the item itself, the spot action() reads
        // when parsing.
        items.put(action == null ? item : item.put(ACTION, new JSONObject(action.map)));
    }
}
