/*
 * Implements ConfigVisitor with all eight accept overloads returning true, so a traversal using it
 * keeps every experiment config, filter rule, group, target, condition, variant and debug-flag
 * node and rejects none.
 */
package com.apptimize;

public class AcceptAllFilter implements ConfigVisitor{
    @Override
    public boolean accept(ExperimentConfig experimentConfig) {
        return true;
    }

    @Override
    public boolean accept(FilterRule filterRule) {
        return true;
    }

    @Override
    public boolean accept(FilterGroup filterGroup) {
        return true;
    }

    @Override
    public boolean accept(FilterTarget filterTarget) {
        return true;
    }

    @Override
    public boolean accept(Variant variant) {
        return true;
    }

    @Override
    public boolean accept(DebugFlags debugFlags) {
        return true;
    }

    @Override
    public boolean accept(FilterCondition filterCondition) {
        return true;
    }

    @Override
    public boolean accept(ConditionConfig condition) {
        return true;
    }
}
