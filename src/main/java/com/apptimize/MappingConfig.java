/*
 * Holds a conditional view change: targeting rules, audience rules and a ViewChangeSet, read from
 * one JSON object and written back by toJson. The targeting rules serve as the required rules and
 * the audience rules as the sufficient ones. Visitors reach it through accept, and it has no
 * children in the config tree.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A view change applied when one audience rule matches, or all targeting rules match and the config is targeted.
 */
public class MappingConfig implements FilterTarget, Component, ConditionalChange {
    private static final String CHANGE = "change";

    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final ViewChangeSet change;

    private MappingConfig(TargetingRules targeting, AudienceRules audience, ViewChangeSet change) {
        this.targeting = targeting;
        this.audience = audience;
        this.change = change;
    }

    public static MappingConfig fromJson(JSONObject json, ConfigContext ctx) {
        // Both rule sets read from the same top-level object, while the change lives under the
        // "change" key, which getJSONObject requires to be present.
        return new MappingConfig(TargetingRules.fromJson(json, ctx), AudienceRules.fromJson(json, ctx),
                ViewChangeSet.fromJson(json.getJSONObject(CHANGE)));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        audience.writeTo(json);
        json.put(CHANGE, change.toJson());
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
    public List<TargetingRule> getSufficientRules() {
        return getAudienceRules();
    }

    @Override
    public List<TargetingRule> getRequiredRules() {
        return getTargetingRules();
    }

    @Override
    public ViewChangeSet getChange() {
        return change;
    }

    @Override
    public boolean accept(ConfigVisitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Composite> getChildren() {
        // A leaf, so a tree walk never descends past it.
        return Collections.emptyList();
    }
}
