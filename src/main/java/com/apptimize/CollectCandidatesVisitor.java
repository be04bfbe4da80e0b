package com.apptimize;

import java.util.List;

/**
 * Collects every node that provides records (the variants).
 */
class CollectCandidatesVisitor extends AcceptAllFilter {
    private final List<DataProvider> out;

    CollectCandidatesVisitor(ExperimentConfig config, List<DataProvider> out) {
        this.out = out;
    }

    @Override
    public boolean accept(Variant variant) {
        out.add(variant);
        return true;
    }
}
