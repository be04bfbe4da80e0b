/*
 * Parses a list of targeting rules from an array under a key of the owner's JSON object, and
 * writes the list back under the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The targeting rules of a config node, kept under their own key in the node's JSON.
 */
public class TargetingRules {
    private static final String KEY = "targeting";

    private final String key;
    private final List<TargetingRule> rules;

    TargetingRules(String key, List<TargetingRule> rules) {
        this.key = key;
        this.rules = Collections.unmodifiableList(rules);
    }

    public static TargetingRules fromJson(JSONObject owner, ConfigContext ctx) {
        return new TargetingRules(KEY, readRules(owner, KEY, ctx));
    }

    /**
     * A missing key gives an empty list; each element must be a JSON object, or getJSONObject
     * throws.
     */
    static List<TargetingRule> readRules(JSONObject owner, String key, ConfigContext ctx) {
        List<TargetingRule> rules = new ArrayList<>();
        JSONArray array = owner.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i != array.length(); ++i) {
                rules.add(TargetingRule.fromJson(array.getJSONObject(i), ctx));
            }
        }
        return rules;
    }

    public void writeTo(JSONObject owner) {
        // An empty list writes nothing, so parsing the output again also gives an empty list
        // through the missing-key path.
        if (!rules.isEmpty()) {
            owner.put(key, TargetingRule.toJsonArray(rules));
        }
    }

    public List<TargetingRule> getRules() {
        return rules;
    }
}
