/*
 * Parses and serialises one variant of an experiment config, and exposes it to config visitors and
 * to rule evaluation. fromJson builds an immutable Variant from its JSON node, delegating
 * targeting, audience and settings parsing, and toJson writes it back, omitting empty lists and a
 * null timestamp. Events and metrics split the targeting rules by whether they match the
 * evaluation context.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One variant: its id, its view changes, its rules and the keyed settings it holds.
 */
public class Variant implements Composite, DataProvider {
    private static final String ID = "id";
    private static final String CHANGES = "changes";
    private static final String SETTINGS = "settings";
    private static final String TIMESTAMP = "timestamp";

    private final long id;
    private final List<ViewChangeSet> changeSets;
    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final List<DebugFlags> settings;
    private final Long timestamp;

    private Variant(long id, List<ViewChangeSet> changeSets, TargetingRules targeting, AudienceRules audience,
            List<DebugFlags> settings, Long timestamp) {
        this.id = id;
        // Wrapping these lists as unmodifiable views stops callers of getChangeSets and
        // getChildren from editing the variant.
        this.changeSets = Collections.unmodifiableList(changeSets);
        this.targeting = targeting;
        this.audience = audience;
        this.settings = Collections.unmodifiableList(settings);
        this.timestamp = timestamp;
    }

    /**
     * The id is required, since getLong throws JSONException when it is missing; changes, settings
     * and timestamp are optional and default to an empty list, an empty list and null.
     */
    public static Variant fromJson(JSONObject json, ConfigContext ctx) {
        JSONArray changes = json.optJSONArray(CHANGES);
        return new Variant(
                json.getLong(ID),
                changes == null ? new ArrayList<ViewChangeSet>() : ViewChangeSet.listFromJson(changes),
                TargetingRules.fromJson(json, ctx),
                AudienceRules.fromJson(json, ctx),
                readSettings(json, ctx),
                json.has(TIMESTAMP) ? json.getLong(TIMESTAMP) : null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        // An empty change list is left out, and fromJson reads the absent key back as an empty
        // list, so the round trip holds.
        if (!changeSets.isEmpty()) {
            json.put(CHANGES, ViewChangeSet.toJsonArray(changeSets));
        }
        targeting.writeTo(json);
        audience.writeTo(json);
        writeSettings(json, settings);
        if (timestamp != null) {
            json.put(TIMESTAMP, timestamp);
        }
        return json;
    }

    /** Reads the keyed settings of a node. */
    static List<DebugFlags> readSettings(JSONObject json, ConfigContext ctx) {
        List<DebugFlags> settings = new ArrayList<>();
        JSONArray array = json.optJSONArray(SETTINGS);
        if (array != null) {
            // Each array element must be an object; getJSONObject throws JSONException on anything
            // else.
            for (int i = 0; i != array.length(); ++i) {
                settings.add(DebugFlags.fromJson(array.getJSONObject(i), ctx));
            }
        }
        return settings;
    }

    static void writeSettings(JSONObject json, List<DebugFlags> settings) {
        if (!settings.isEmpty()) {
            JSONArray array = new JSONArray();
            for (DebugFlags setting : settings) {
                array.put(setting.toJson());
            }
            json.put(SETTINGS, array);
        }
    }

    public long getId() {
        return id;
    }

    public List<ViewChangeSet> getChangeSets() {
        return changeSets;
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
    public JSONArray getEventsJson(EvaluationContext evaluationContext) {
        // Events come from the targeting rules that match the context, while getMetricsJson uses
        // the non-matching ones from the same list.
        return TargetingRule.toJsonArrayFor(TargetingRule.selectMatching(getTargetingRules(), evaluationContext), evaluationContext);
    }

    @Override
    public JSONArray getMetricsJson(EvaluationContext evaluationContext) {
        return TargetingRule.toJsonArrayFor(TargetingRule.selectNonMatching(getTargetingRules(), evaluationContext), evaluationContext);
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean accept(ConfigVisitor visitor) {
        // Double dispatch: calls the visitor's Variant overload and returns its boolean unchanged.
        return visitor.accept(this);
    }

    @Override
    public List<Composite> getChildren() {
        // Only the settings count as children for config traversal; change sets and rules are not
        // reached through here.
        return Collections.<Composite>unmodifiableList(settings);
    }
}
