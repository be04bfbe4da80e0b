/*
 * Reads and writes an allocation section as JSON: targeting and audience rules, an allocation
 * share, a seed and a list of variants, and exposes them to the filter and visitor code. fromJson
 * parses each part, and toJson writes them back under the same keys, so a round trip keeps the
 * section.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An allocation section: admits a share of the devices and holds the variants.
 */
public class SectionConfig implements FilterGroup, FilterComponent {
    private static final String ALLOCATION = "allocation";
    private static final String SEED = "seed";
    private static final String VARIANTS = "variants";

    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final double allocation;
    private final String seed;
    private final List<Variant> variants;

    private SectionConfig(TargetingRules targeting, AudienceRules audience, double allocation, String seed,
            List<Variant> variants) {
        this.targeting = targeting;
        this.audience = audience;
        this.allocation = allocation;
        this.seed = seed;
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * Missing keys fall back to defaults: with no "variants" array the list is empty, allocation
     * is 1.0 and seed is the empty string. Each array element must be a JSON object, or
     * getJSONObject throws.
     */
    public static SectionConfig fromJson(JSONObject json, ConfigContext ctx) {
        List<Variant> variants = new ArrayList<>();
        JSONArray array = json.optJSONArray(VARIANTS);
        if (array != null) {
            for (int i = 0; i != array.length(); ++i) {
                variants.add(Variant.fromJson(array.getJSONObject(i), ctx));
            }
        }
        return new SectionConfig(TargetingRules.fromJson(json, ctx), AudienceRules.fromJson(json, ctx),
                json.optDouble(ALLOCATION, 1.0), json.optString(SEED, ""), variants);
    }

    /**
     * Targeting and audience add their own keys to the same object, and targeting rules add theirs
     * only when non-empty; an empty variant list is still written as an empty array.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        audience.writeTo(json);
        json.put(ALLOCATION, allocation);
        json.put(SEED, seed);
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        json.put(VARIANTS, array);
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
    public double getAllocation() {
        return allocation;
    }

    @Override
    public String getAllocationSeed() {
        return seed;
    }

    @Override
    public boolean accept(ConfigVisitor visitor) {
        return visitor.accept(this);
    }

    /**
     * The variants serve as this node's children, read-only.
     */
    @Override
    public List<Composite> getChildren() {
        return Collections.<Composite>unmodifiableList(variants);
    }
}
