package com.apptimize;

/**
 * Options for matching descriptor maps (ActionItem.compare). The default supplies no extra values.
 */
public class CompareOptions {
    /** A value for a key the candidate lacks, or null. */
    public Object lookup(String key) {
        return null;
    }
}
