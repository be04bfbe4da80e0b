/*
 * Serves as a config visitor that writes a Variant with the wanted id into the caller's reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the first variant with the given id.
 */
class VariantLookupVisitor extends AcceptAllFilter {
    private final long variantId;
    private final AtomicReference<Variant> out;

    VariantLookupVisitor(ExperimentConfig config, long variantId, AtomicReference<Variant> out) {
        this.variantId = variantId;
        this.out = out;
    }

    @Override
    public boolean accept(Variant variant) {
        if (variant.getId() != variantId) {
            return true;
        }
        // compareAndSet keeps an earlier match, and only the match returns false; true lets other
        // variants be visited.
        out.compareAndSet(null, variant);
        return false;
    }
}
