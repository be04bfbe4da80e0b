package com.apptimize;

/**
 * Scope of an attribute. Each scope keeps its keys under its own prefix in a ConfigMap.
 */
public enum AttributeScope {
    DEFAULT("d."),
    CUSTOM("c.");

    private final String prefix;

    AttributeScope(String prefix) {
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    /** Returns the key without this scope's prefix, or null when the key is not in this scope. */
    String getUnqualifiedKey(String fullKey) {
        return fullKey.startsWith(prefix) ? fullKey.substring(prefix.length()) : null;
    }
}
