/*
 * Appends each variant it is offered to the caller's list and accepts it so the walk continues.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every variant.
 */
class CollectVariantsAllVisitor extends AcceptAllFilter {
    private final List<Variant> out;

    CollectVariantsAllVisitor(ExperimentConfig config, List<Variant> out) {
        // config is not kept; only the output list is stored.
        this.out = out;
    }

    @Override
    public boolean accept(Variant variant) {
        out.add(variant);
        return true;
    }
}
