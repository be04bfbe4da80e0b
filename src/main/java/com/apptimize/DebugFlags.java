package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A keyed setting node of the config tree (a variable or code block), keyed by its tag; also the tag helpers. */
public abstract class DebugFlags implements Composite {
    public static boolean ENABLED = false;
    public static int level = 0;

    private static final String SEPARATOR = "/";

    private final String key;

    DebugFlags(final String key) {
        this.key = key;
    }

    String getKey() {
        return this.key;
    }

    public abstract JSONObject toJson();

    @Override
    public boolean accept(final ConfigVisitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Composite> getChildren() {
        return Collections.emptyList();
    }

    /** Reads a keyed setting; ConditionSet is the only kind. */
    static DebugFlags fromJson(final JSONObject json, final ConfigContext context) throws JSONException {
        return ConditionSet.fromJson(json, context);
    }

    /** Builds a tag from kind, optional scope and name; displayName gets the name back. */
    static String makeTag(final String kind, final String scope, final String name) {
        return escape(kind) + (scope == null ? "" : SEPARATOR + escape(scope)) + SEPARATOR + escape(name);
    }

    static String displayName(final String tag) {
        return tag.substring(tag.lastIndexOf(SEPARATOR) + 1).replace("%2F", SEPARATOR).replace("%25", "%");
    }

    private static String escape(final String part) {
        return part.replace("%", "%25").replace(SEPARATOR, "%2F");
    }
}
