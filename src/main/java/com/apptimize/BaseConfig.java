package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A rollout: the config a store applies. ExperimentConfig is the only kind. */
public abstract class BaseConfig {

    /** The type field that would pick the kind is hidden, so every rollout is read as an ExperimentConfig. */
    public static BaseConfig fromJson(final JSONObject json, final RuleContext context) throws JSONException {
        return ExperimentConfig.fromJson(json, (ConfigContext) context);
    }

    public abstract JSONObject toJson() throws JSONException;

    public abstract int getRevision();

    public abstract List<String> getNames();

    public abstract List<ViewChangeSet> getEntries();

    /** The view change sets of this rollout (its images are prepared before it goes live). */
    public List<ViewChangeSet> getChangeSets() {
        return this.getEntries();
    }
}
