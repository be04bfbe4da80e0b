package com.apptimize;

/** The variant the user is enrolled in for one test. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final long variantId;

    ApptimizeTestInfo(String testName, String variantName, long variantId) {
        this.testName = testName;
        this.variantName = variantName;
        this.variantId = variantId;
    }

    public String getTestName() {
        return testName;
    }

    /** @return the name of the code block the variant runs */
    public String getVariantName() {
        return variantName;
    }

    public long getVariantId() {
        return variantId;
    }
}
