package com.apptimize;

/** The variant of a code-block test: the name of the ApptimizeTest method to run. */
class CodeBlockEntry extends ScopedVariantEntry {

    static final String TYPE = VarAccessor.typeOf(ApptimizeTest.class);

    CodeBlockEntry(String experimentName, String methodName, boolean usesDefaultValue, String scope, Object value) {
        super(experimentName, methodName, TYPE, value, usesDefaultValue, scope);
    }

    String getMethodName() {
        return getVariantName();
    }
}
