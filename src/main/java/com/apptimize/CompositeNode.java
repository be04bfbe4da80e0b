/*
 * Runs two visitors over the config tree as one, so a single traversal can drive two passes. Each
 * overload hands the node to both visitors in order and returns whether both accepted it.
 */
package com.apptimize;

/** Combines two visitors: a node is accepted when the first accepts it and then the second does too. */
class CompositeNode implements ConfigVisitor {
    private final ConfigVisitor first;
    private final ConfigVisitor second;

    CompositeNode(final ConfigVisitor first, final ConfigVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(final ExperimentConfig node) {
        // The && short-circuits: when the first visitor rejects a node, the second never sees it,
        // and the false result makes the traversal skip that node's children. Every overload below
        // works the same way.
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final FilterRule node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final FilterGroup node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final FilterTarget node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final Variant node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final DebugFlags node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final FilterCondition node) {
        return this.first.accept(node) && this.second.accept(node);
    }

    @Override
    public boolean accept(final ConditionConfig node) {
        return this.first.accept(node) && this.second.accept(node);
    }
}
