package com.apptimize;

/**
 * Visitor of the config tree, one overload per node kind; false skips the node's children.
 */
public interface ConfigVisitor {
    boolean accept(ExperimentConfig experimentConfig);

    boolean accept(FilterRule filterRule);

    boolean accept(FilterGroup filterGroup);

    boolean accept(FilterTarget filterTarget);

    boolean accept(Variant variant);

    boolean accept(DebugFlags debugFlags);

    boolean accept(FilterCondition filterCondition);

    boolean accept(ConditionConfig condition);

    default boolean visit(ExperimentConfig root) {
        return accept(root);
    }
}
