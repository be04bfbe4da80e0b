/*
 * Holds a targeted override: targeting and audience rules plus a list of DebugFlags settings, read
 * and written through the same top-level JSON object. Visitors reach it through accept, and its
 * settings are its children, so a tree walk visits them only when accept lets the override
 * through.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A targeted override: its rules gate the keyed settings it holds.
 */
public class OverrideConfig implements FilterRule, FilterState {
    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final List<DebugFlags> settings;

    private OverrideConfig(TargetingRules targeting, AudienceRules audience, List<DebugFlags> settings) {
        this.targeting = targeting;
        this.audience = audience;
        // Wrapped read-only so that getChildren can return a view of it directly.
        this.settings = Collections.unmodifiableList(settings);
    }

    public static OverrideConfig fromJson(JSONObject json, ConfigContext ctx) {
        return new OverrideConfig(TargetingRules.fromJson(json, ctx), AudienceRules.fromJson(json, ctx),
                Variant.readSettings(json, ctx));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        audience.writeTo(json);
        Variant.writeSettings(json, settings);
        return json;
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
        return visitor.accept(this);
    }

    @Override
    public List<Composite> getChildren() {
        // The type argument widens List<DebugFlags> to List<Composite>, which unmodifiableList
        // allows because the view cannot be written to.
        return Collections.<Composite>unmodifiableList(settings);
    }
}
