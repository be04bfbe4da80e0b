package com.apptimize;

import java.util.List;

/** A change applied when any sufficient rule matches, or when all required rules match and the config is targeted. */
interface ConditionalChange {
    /** Never null. */
    List<TargetingRule> getSufficientRules();

    /** Null means no requirement. */
    List<TargetingRule> getRequiredRules();

    ViewChangeSet getChange();
}
