/*
 * Visitor that fills collections the caller owns during the allocation walk. Both accept methods
 * return true, but they record only while the state stack's current value is true. valueResolver
 * and stateStack must be assigned before the walk starts, because both accept methods read them.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the allocation outcome from the active nodes: variant ids and data, settings, their variant ids and changes. */
class RuleSetBuilder extends AcceptAllFilter {
    private final Map<Long, VariantData> variants;
    private final Map<Long, VariantData> activeVariants;
    private final Set<Long> experimentIds;
    private final Map<String, ConditionSet> states;
    private final Map<String, Long> keyIds;
    private final List<ViewChangeSet> changes;
    ValueResolver valueResolver;
    ActivationStateStack stateStack;

    RuleSetBuilder(final Map<Long, VariantData> variants, final Map<Long, VariantData> activeVariants, final Set<Long> experimentIds,
                   final Map<String, ConditionSet> states, final Map<String, Long> keyIds, final List<ViewChangeSet> changes,
                   final ConfigContext context) {
        this.variants = variants;
        this.activeVariants = activeVariants;
        this.experimentIds = experimentIds;
        this.states = states;
        this.keyIds = keyIds;
        this.changes = changes;
    }

    @Override
    public boolean accept(final Variant variant) {
        if (this.stateStack.current()) {
            this.experimentIds.add(variant.getId());
            // An id missing from variants still goes into experimentIds and its change sets are
            // still added; only activeVariants skips it.
            if (this.variants.containsKey(variant.getId())) {
                this.activeVariants.put(variant.getId(), this.variants.get(variant.getId()));
            }
            this.changes.addAll(variant.getChangeSets());
        }
        return true;
    }

    @Override
    public boolean accept(final DebugFlags node) {
        if (this.stateStack.current()) {
            // A later node with the same key overwrites the earlier one in both states and keyIds,
            // pairing the key with the resolver's id at that moment; the cast needs the node to be
            // a ConditionSet.
            this.states.put(node.getKey(), (ConditionSet) node);
            this.keyIds.put(node.getKey(), this.valueResolver.current());
        }
        return true;
    }
}
