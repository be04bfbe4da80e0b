package com.apptimize;

/** A variant item that is only valid for a named scope (null: any scope). */
class ScopedVariantEntry extends VariantEntry {
    private final String scope;

    ScopedVariantEntry(String experimentName, String variantName, String type, Object value, boolean usesDefaultValue, String scope) {
        super(experimentName, variantName, type, value, usesDefaultValue);
        this.scope = scope;
    }

    String getScope() {
        return scope;
    }
}
