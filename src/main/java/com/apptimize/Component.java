package com.apptimize;

import java.util.List;

/**
 * A config node gated by rules: all targeting rules must match, one matching audience rule is enough.
 */
public interface Component {
    List<TargetingRule> getTargetingRules();

    List<TargetingRule> getAudienceRules();

    default List<TargetingRule> getRequirements() {
        return getTargetingRules();
    }

    default List<TargetingRule> getRestrictions() {
        return getAudienceRules();
    }
}
