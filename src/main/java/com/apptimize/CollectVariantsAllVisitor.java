package com.apptimize;

import java.util.List;

/**
 * Collects every variant.
 */
class CollectVariantsAllVisitor extends AcceptAllFilter {
    private final List<EntityRef> out;

    CollectVariantsAllVisitor(ExperimentConfig config, List<EntityRef> out) {
        this.out = out;
    }

    @Override
    public boolean accept(EntityRef entityRef) {
        out.add(entityRef);
        return true;
    }
}
