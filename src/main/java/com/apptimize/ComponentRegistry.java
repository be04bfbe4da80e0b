package com.apptimize;

/** Registers each active variant reached by the allocation pass, for participation tracking. */
class ComponentRegistry extends AcceptAllFilter {
    private final ExperimentRegistry registry;
    ActivationStateStack stateStack;

    ComponentRegistry(final ExperimentRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean accept(final Variant variant) {
        if (this.stateStack.current()) {
            this.registry.add(variant);
        }
        return true;
    }
}
