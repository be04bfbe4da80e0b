/*
 * Walks an experiment config tree on behalf of a filter visitor. visit passes the root to the
 * tracker given at construction, or to a fresh NodeTracker bound to this session. enter lets every
 * added ScopedStateStack push its state for a matching node, and exit pops those stacks in reverse
 * order, so each node's enter and exit must come in matched pairs. Every accept call forwards to
 * the filter, which decides which nodes count while the stacks carry the surrounding state. Add
 * stacks before visit starts; one added mid-walk would see pops without matching pushes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the whole config tree for its visitor, pushing the added state stacks around every node.
 */
public abstract class BaseSession implements ConfigVisitor {
    final ConfigVisitor filter;
    protected NodeTracker tracker;
    private final List<ScopedStateStack<?, ?>> stacks = new ArrayList<>();

    protected BaseSession(ConfigVisitor filter, NodeTracker tracker) {
        this.filter = filter;
        this.tracker = tracker;
    }

    public BaseSession add(ScopedStateStack<?, ?> stack) {
        stacks.add(stack);
        return this;
    }

    @Override
    public boolean visit(ExperimentConfig root) {
        // When no tracker was given, each visit makes a new NodeTracker, so no tracker state
        // carries over between walks.
        return (tracker != null ? tracker : new NodeTracker(this)).walk(root);
    }

    void enter(Composite node) {
        for (ScopedStateStack<?, ?> stack : stacks) {
            stack.pushIfMatch(node);
        }
    }

    void exit(Composite node) {
        // Popping runs from the last stack added to the first, the reverse of the push order in
        // enter, so nested state unwinds last-in, first-out.
        for (int i = stacks.size() - 1; i >= 0; i--) {
            stacks.get(i).popIfMatch(node);
        }
    }

    @Override
    public boolean accept(ExperimentConfig experimentConfig) {
        return filter.accept(experimentConfig);
    }

    @Override
    public boolean accept(FilterRule filterRule) {
        return filter.accept(filterRule);
    }

    @Override
    public boolean accept(FilterGroup filterGroup) {
        return filter.accept(filterGroup);
    }

    @Override
    public boolean accept(FilterTarget filterTarget) {
        return filter.accept(filterTarget);
    }

    @Override
    public boolean accept(Variant variant) {
        return filter.accept(variant);
    }

    @Override
    public boolean accept(DebugFlags debugFlags) {
        return filter.accept(debugFlags);
    }

    @Override
    public boolean accept(FilterCondition filterCondition) {
        return filter.accept(filterCondition);
    }

    @Override
    public boolean accept(ConditionConfig condition) {
        return filter.accept(condition);
    }
}
