/*
 * During a tree walk, stores each settings node reached while a filter state is current and
 * settings are enabled. The stored value is a copy of the node gated by that state's targeting
 * rules, kept under the node's key.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Targeting pass: each enabled setting inside a rule-gated node, with the rules that gate it. */
class ConditionBuilder extends AcceptAllFilter {
    private final Map<String, ConditionSet> targetingStates;
    IdentityConverter identityConverter;
    SettingsResolver settingsResolver;

    ConditionBuilder(final Map<String, ConditionSet> targetingStates, final Map<String, Long> keyIds,
                     final List<ViewChangeSet> changes, final ConfigContext context) {
        this.targetingStates = targetingStates;
    }

    @Override
    public boolean accept(final DebugFlags node) {
        // identityConverter and settingsResolver must both be assigned before the walk starts.
        final FilterState state = this.identityConverter.current();
        if (state != null && this.settingsResolver.isEnabled()) {
            // Every node seen here must be a ConditionSet, or the cast fails. A repeated key
            // overwrites the earlier entry.
            this.targetingStates.put(node.getKey(), ((ConditionSet) node).gatedBy(state.getTargetingRules()));
        }
        return true;
    }
}
