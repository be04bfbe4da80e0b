/*
 * Appends to the caller's list the change set of each mapping target and every change set of each
 * variant.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects the view changes of every variant and mapping.
 */
class CollectVariantsVisitor extends AcceptAllFilter {
    private final List<ViewChangeSet> out;

    CollectVariantsVisitor(ExperimentConfig config, List<ViewChangeSet> out) {
        this.out = out;
    }

    @Override
    public boolean accept(FilterTarget filterTarget) {
        // Only MappingConfig targets contribute a change set; other targets add nothing but are
        // still accepted so the walk continues.
        if (filterTarget instanceof MappingConfig) {
            out.add(((MappingConfig) filterTarget).getChange());
        }
        return true;
    }

    @Override
    public boolean accept(Variant variant) {
        out.addAll(variant.getChangeSets());
        return true;
    }
}
