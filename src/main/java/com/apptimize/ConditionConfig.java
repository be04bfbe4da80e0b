/*
 * A leaf config node that converts to and from JSON. It holds a required key, targeting and
 * audience rule lists read from the same JSON object, and an optional sample rate. Visitors reach
 * it through double dispatch.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A sampled condition: a key, the rules that must hold, and an optional sample rate.
 */
public class ConditionConfig implements Composite, Component {
    private static final String KEY = "key";
    private static final String RATE = "rate";

    private final String key;
    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final Double sampleRate;

    private ConditionConfig(String key, TargetingRules targeting, AudienceRules audience, Double sampleRate) {
        this.key = key;
        this.targeting = targeting;
        this.audience = audience;
        this.sampleRate = sampleRate;
    }

    /**
     * getString throws JSONException when the key is absent. A missing rate field becomes a null
     * rate.
     */
    public static ConditionConfig fromJson(JSONObject json, ConfigContext ctx) {
        return new ConditionConfig(json.getString(KEY), TargetingRules.fromJson(json, ctx),
                AudienceRules.fromJson(json, ctx), json.has(RATE) ? json.getDouble(RATE) : null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEY, key);
        targeting.writeTo(json);
        audience.writeTo(json);
        // A null rate is left out of the JSON, so running fromJson on this output gives null
        // again.
        if (sampleRate != null) {
            json.put(RATE, sampleRate);
        }
        return json;
    }

    public String getKey() {
        return key;
    }

    /** Share of devices sampled in, 0..1; null when every device is. */
    public Double getSampleRate() {
        return sampleRate;
    }

    @Override
    public List<TargetingRule> getTargetingRules() {
        return targeting.getRules();
    }

    @Override
    public List<TargetingRule> getAudienceRules() {
        return audience.getRules();
    }

    @Override
    public boolean accept(ConfigVisitor visitor) {
        // Overload resolution selects the visitor's ConditionConfig method.
        return visitor.accept(this);
    }

    @Override
    public List<Composite> getChildren() {
        // A leaf node, so traversal stops here whatever the visitor returns.
        return Collections.emptyList();
    }
}
