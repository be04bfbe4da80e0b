/*
 * One settings entry: a key, a value taken from JSON and an immutable rule list. It is parsed from
 * and written back to JSON. gatedBy returns a new set with extra rules and leaves the original
 * unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The value of one setting key and the targeting rules that gate it. */
final class ConditionSet extends DebugFlags {
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String RULES = "rules";

    private final Object value;
    private final List<TargetingRule> rules;

    ConditionSet(final String key, final Object value, final List<TargetingRule> rules) {
        super(key);
        this.value = value;
        // The rules are copied, so later changes to the caller's list do not reach this set.
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    Object getValue() {
        return this.value;
    }

    static ConditionSet fromJson(final JSONObject json, final ConfigContext context) throws JSONException {
        final List<TargetingRule> rules = new ArrayList<>();
        final JSONArray array = json.optJSONArray(RULES);
        // A missing rules array leaves the rule list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(TargetingRule.fromJson(array.getJSONObject(i), context));
        }
        return new ConditionSet(json.getString(KEY), JsonUtils.unwrap(json.opt(VALUE)), rules);
    }

    /** This setting, gated in addition by the given rules. */
    ConditionSet gatedBy(final List<TargetingRule> more) {
        // The outer rules come first, then this set's own rules. For example, more [a] with own
        // rules [b] gives [a, b].
        final List<TargetingRule> all = new ArrayList<>(more);
        all.addAll(this.rules);
        return new ConditionSet(this.getKey(), this.value, all);
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        json.put(KEY, this.getKey());
        json.put(VALUE, JSONObject.wrap(this.value));
        // An empty rule list is left out of the JSON, and fromJson reads the missing field back as
        // an empty list.
        if (!this.rules.isEmpty()) {
            json.put(RULES, TargetingRule.toJsonArray(this.rules));
        }
        return json;
    }
}
