package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The audience rules of a config node: one match is enough.
 */
public class AudienceRules extends TargetingRules {
    private static final String KEY = "audience";

    private AudienceRules(List<TargetingRule> rules) {
        super(KEY, rules);
    }

    public static AudienceRules fromJson(JSONObject owner, ConfigContext ctx) {
        return new AudienceRules(readRules(owner, KEY, ctx));
    }
}
