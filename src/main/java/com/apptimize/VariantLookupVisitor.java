package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the first variant with the given id.
 */
class VariantLookupVisitor extends AcceptAllFilter {
    private final long variantId;
    private final AtomicReference<EntityRef> out;

    VariantLookupVisitor(ExperimentConfig config, long variantId, AtomicReference<EntityRef> out) {
        this.variantId = variantId;
        this.out = out;
    }

    @Override
    public boolean accept(EntityRef entityRef) {
        if (entityRef.getId() != variantId) {
            return true;
        }
        out.compareAndSet(null, entityRef);
        return false;
    }
}
