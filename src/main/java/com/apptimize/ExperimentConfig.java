/*
 * Parses, holds and writes back one experiment definition in JSON form. fromJson checks the format
 * version, label and names, and hands the same top-level object to TargetingRules and
 * AudienceRules. It builds each override, section, mapping and condition with its own fromJson,
 * passing one shared ConfigContext down. The result cannot be changed after construction. Lookups
 * for variants, entries and candidates pass a visitor to accept, and getChildren exposes the four
 * child lists in a fixed order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig extends BaseConfig implements Component, Composite {

    /**
     * The values -1 and null appear only in an instance from the no-arg constructor; fromJson
     * always supplies a copied, possibly empty list for every list field.
     */
    private final int formatVersion;
    private final String label;
    private final int revision;
    private final List<String> tags;
    private final List<String> names;
    private final TargetingRules targeting;
    private final AudienceRules audience;
    private final List<OverrideConfig> overrides;
    private final List<SectionConfig> sections;
    private final List<MappingConfig> mappings;
    private final List<ConditionConfig> conditions;

    // JSON keys and error messages, stored XOR-masked.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Unmasks a string by XOR-ing each char with a five-char repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Position i takes the key chosen by i % 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so strings decoded to equal text share one instance.
        return new String(chars).intern();
    }


    /**
     * Leaves every list and rule field null and both numbers at -1. toJson, getChildren,
     * getTargetingRules and getAudienceRules dereference those fields, so they throw
     * NullPointerException on such an instance.
     */
    public ExperimentConfig() {
        this.formatVersion = -1;
        this.label = null;
        this.revision = -1;
        this.tags = null;
        this.names = null;
        this.targeting = null;
        this.audience = null;
        this.overrides = null;
        this.sections = null;
        this.mappings = null;
        this.conditions = null;
    }

    /**
     * Each list is copied and made read-only, so the lists built in fromJson cannot be changed
     * through the instance. A null list argument throws NullPointerException here.
     */
    private ExperimentConfig(int formatVersion, String label, int revision, List<String> tags, List<String> names,
            TargetingRules targeting, AudienceRules audience, List<OverrideConfig> overrides, List<SectionConfig> sections,
            List<MappingConfig> mappings, List<ConditionConfig> conditions) {
        this.formatVersion = formatVersion;
        this.label = label;
        this.revision = revision;
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.targeting = targeting;
        this.audience = audience;
        this.overrides = Collections.unmodifiableList(new ArrayList<>(overrides));
        this.sections = Collections.unmodifiableList(new ArrayList<>(sections));
        this.mappings = Collections.unmodifiableList(new ArrayList<>(mappings));
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }


    /**
     * The org.json getters getInt, getString and getJSONArray throw JSONException when a key is
     * absent or has the wrong type. optJSONArray returns null for an absent array, and that list
     * is then left empty. Failed content checks throw ConfigException.
     */
    public static ExperimentConfig fromJson(JSONObject json, ConfigContext context) {

        // Config format version
        int formatVersion = json.getInt(STRINGS[10]);
        // Only format version 4 is accepted. Any other number, such as 3 or 5, throws
        // ConfigException before any further key is read.
        if (formatVersion != 4) throw new ConfigException(STRINGS[17]);

        String label = json.getString(STRINGS[16]);
        if (label == null || "".equals(label)) {
            throw new ConfigException(STRINGS[21]);
        }
        int revision = json.getInt(STRINGS[11]);
        List<String> tags = new ArrayList<>();
        JSONArray tagsJson = json.optJSONArray(STRINGS[12]);
        if (tagsJson != null) {
            // Tags are optional. With no tags array the list stays empty, and toJson later omits
            // the key.
            for (int i = 0; i != tagsJson.length(); ++i) {
                tags.add(tagsJson.getString(i));
            }
        }
        List<String> names = new ArrayList<>();
        // The names array is required, and each entry must be a non-empty string. For example,
        // ["A", ""] fails at index 1, while [] gets through the loop and fails the size check, so
        // a built config has at least one name.
        JSONArray namesJson = json.getJSONArray(STRINGS[14]);
        for (int i = 0; i != namesJson.length(); ++i) {
            String name = namesJson.getString(i);
            if (name == null || "".equals(name)) {
                throw new ConfigException(STRINGS[18]);
            }
            names.add(name);
        }
        if (names.size() == 0) {
            throw new ConfigException(STRINGS[20]);
        }

        // Targeting
        TargetingRules targeting = TargetingRules.fromJson(json, context);
        AudienceRules audience = AudienceRules.fromJson(json, context);

        // Overrides
        List<OverrideConfig> overrides = new ArrayList<>();
        // Each optional child array is parsed element by element, and every element must be a JSON
        // object. An exception from a child parser is not caught, so it aborts the whole parse.
        // List order follows array order.
        JSONArray overridesJson = json.optJSONArray(STRINGS[9]);
        if (overridesJson != null) {
            for (int i = 0; i != overridesJson.length(); ++i) {
                overrides.add(OverrideConfig.fromJson(overridesJson.getJSONObject(i), context));
            }
        }

        // Sections
        List<SectionConfig> sections = new ArrayList<>();
        JSONArray sectionsJson = json.optJSONArray(STRINGS[13]);
        if (sectionsJson != null) {
            for (int i = 0; i != sectionsJson.length(); ++i) {
                sections.add(SectionConfig.fromJson(sectionsJson.getJSONObject(i), context));
            }
        }

        // Mappings
        List<MappingConfig> mappings = new ArrayList<>();
        JSONArray mappingsJson = json.optJSONArray(STRINGS[19]);
        if (mappingsJson != null) {
            for (int i = 0; i != mappingsJson.length(); ++i) {
                mappings.add(MappingConfig.fromJson(mappingsJson.getJSONObject(i), context));
            }
        }

        // Conditions
        List<ConditionConfig> conditions = new ArrayList<>();
        JSONArray conditionsJson = json.optJSONArray(STRINGS[15]);
        if (conditionsJson != null) {
            for (int i = 0; i < conditionsJson.length(); ++i) {
                conditions.add(ConditionConfig.fromJson(conditionsJson.getJSONObject(i), context));
            }
        }

        return new ExperimentConfig(
            formatVersion,
            label,
            revision,
            tags,
            names,
            targeting,
            audience,
            overrides,
            sections,
            mappings,
            conditions);
    }

    @Override
    public JSONObject toJson() {
        // Version, label, revision and names are always written. Tags and the four child lists are
        // written only when non-empty; since fromJson treats an absent array as empty, a round
        // trip keeps empty lists empty.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(STRINGS[5], this.formatVersion);
        jsonObject.put(STRINGS[4], this.label);
        jsonObject.put(STRINGS[1], this.revision);
        if (!this.tags.isEmpty()) {
            JSONArray tags = new JSONArray();
            for (String tag : this.tags) {
                tags.put(tag);
            }
            jsonObject.put(STRINGS[3], tags);
        }
        JSONArray variants = new JSONArray();
        for (String variant : this.names) {
            variants.put(variant);
        }
        jsonObject.put(STRINGS[0], variants);
        // Targeting and audience add their keys directly into this object rather than returning a
        // nested one.
        this.targeting.writeTo(jsonObject);
        this.audience.writeTo(jsonObject);
        if (!this.overrides.isEmpty()) {
            JSONArray overrides = new JSONArray();
            for (OverrideConfig override : this.overrides) {
                overrides.put(override.toJson());
            }
            jsonObject.put(STRINGS[7], overrides);
        }
        if (!this.sections.isEmpty()) {
            JSONArray sections = new JSONArray();
            for (SectionConfig section : this.sections) {
                sections.put(section.toJson());
            }
            jsonObject.put(STRINGS[2], sections);
        }
        if (!this.mappings.isEmpty()) {
            JSONArray mappings = new JSONArray();
            for (MappingConfig mapping : this.mappings) {
                mappings.put(mapping.toJson());
            }
            jsonObject.put(STRINGS[8], mappings);
        }
        if (!this.conditions.isEmpty()) {
            JSONArray conditions = new JSONArray();
            for (ConditionConfig condition : this.conditions) {
                conditions.put(condition.toJson());
            }
            jsonObject.put(STRINGS[6], conditions);
        }
        return jsonObject;
    }

    @Override
    public int getRevision() {
        return this.revision;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public List<TargetingRule> getTargetingRules() {
        return this.targeting.getRules();
    }
    @Override
    public List<TargetingRule> getAudienceRules() {
        return this.audience.getRules();
    }

    public List<ConditionConfig> getConditions() {
        return this.conditions;
    }

    public List<SectionConfig> getSections() {
        return this.sections;
    }

    /**
     * The AtomicReference serves as a mutable holder the visitor can fill, since accept returns
     * only a boolean. If the visitor never sets it, null is returned.
     */
    public Variant findVariant(final long specifiedVariantId) {
        AtomicReference<Variant> variant = new AtomicReference<>();
        this.accept(new TreeSession(new VariantLookupVisitor(this, specifiedVariantId, variant)));
        return variant.get();
    }

    @Override
    public List<ViewChangeSet> getEntries() {
        List<ViewChangeSet> collect = new ArrayList<>();
        // Collector drives the visitor over this config, and the visitor appends into collect.
        // Each call returns a new mutable list.
        this.accept(new Collector(new CollectVariantsVisitor(this, collect)));
        return collect;
    }

    public List<MappingConfig> getMappings() {
        return this.mappings;
    }

    public List<Variant> getAllVariants() {
        List<Variant> variants = new ArrayList<>();
        this.accept(new Collector(new CollectVariantsAllVisitor(this, variants)));
        return variants;
    }

    public List<DataProvider> getCandidates() {
        List<DataProvider> candidates = new ArrayList<>();
        this.accept(new Collector(new CollectCandidatesVisitor(this, candidates)));
        return candidates;
    }

    @Override
    public boolean accept(ConfigVisitor visitor) {
        // The visitor receives this config directly, and its boolean result is returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<Composite> getChildren() {
        // Children are joined in a fixed order (overrides, sections, mappings, conditions), so any
        // traversal over getChildren meets them in that order. The returned list is a new
        // read-only list on each call.
        List<Composite> components = new ArrayList<>();
        components.addAll(this.overrides);
        components.addAll(this.sections);
        components.addAll(this.mappings);
        components.addAll(this.conditions);
        return Collections.unmodifiableList(components);
    }
}
