package com.apptimize;

/** Gate of the allocation pass: lets through only the nodes that are active for this device. */
class NodeFilter extends AcceptAllFilter {
    SettingsResolver settingsResolver;
    IdSetFilter idSetFilter;
    ActivationStateStack stateStack;

    NodeFilter() {
    }

    /** With explicit ids the activation state alone decides; otherwise the node's settings must be enabled too. */
    private boolean isActive() {
        return this.stateStack.current() && (this.idSetFilter.hasIds() || this.settingsResolver.isEnabled());
    }

    @Override
    public boolean accept(final ExperimentConfig node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final FilterRule node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final FilterGroup node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final FilterTarget node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final Variant node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final DebugFlags node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final FilterCondition node) {
        return this.isActive();
    }

    @Override
    public boolean accept(final ConditionConfig node) {
        return this.isActive();
    }
}
