package com.apptimize;

/** One active variant item: the value a variable or code block takes for this user. */
abstract class VariantEntry {
    private final String experimentName;
    private final String variantName;
    private final String type;
    private final Object value;
    private final boolean usesDefaultValue;

    VariantEntry(String experimentName, String variantName, String type, Object value, boolean usesDefaultValue) {
        this.experimentName = experimentName;
        this.variantName = variantName;
        this.type = type;
        this.value = value;
        this.usesDefaultValue = usesDefaultValue;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getVariantName() {
        return variantName;
    }

    /** The type id, from the table in VarAccessor. */
    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    boolean usesDefaultValue() {
        return usesDefaultValue;
    }
}
