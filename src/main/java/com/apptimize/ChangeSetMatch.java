package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Match state of the change sets against the view tree. The root (create) holds the current change sets and the
 * version counter; each derived state (resolve) holds the sets whose selector path matches so far, with the number
 * of levels matched. A set whose path ends at a node is complete there.
 */
public class ChangeSetMatch {
    private static final ChangeSetMatch EMPTY = new ChangeSetMatch();

    private final List<ViewChangeSet> sets = new ArrayList<ViewChangeSet>();
    private final List<Integer> depths = new ArrayList<Integer>();
    private Integer version;
    private int lastId;

    static ChangeSetMatch create() {
        return new ChangeSetMatch();
    }

    static ChangeSetMatch empty() {
        return EMPTY;
    }

    synchronized Integer nextId() {
        return version = ++lastId;
    }

    synchronized Integer getVersion() {
        return version;
    }

    synchronized void setStyles(List<ViewChangeSet> styles) {
        sets.clear();
        depths.clear();
        for (final ViewChangeSet set : styles) {
            sets.add(set);
            depths.add(0);
        }
    }

    /** @return the state of a child described by item */
    synchronized ChangeSetMatch resolve(ActionItem item, CompareOptions options) {
        final ChangeSetMatch next = new ChangeSetMatch();
        next.version = version;
        for (int i = 0; i < sets.size(); i++) {
            final List<ActionItem> path = sets.get(i).actions;
            final int depth = depths.get(i);
            if (depth < path.size() && path.get(depth).compare(item, options) >= 0) {
                next.sets.add(sets.get(i));
                next.depths.add(depth + 1);
            }
        }
        return next;
    }

    boolean isEmpty() {
        return sets.isEmpty();
    }

    /** the mutations of the complete sets, rules excluded */
    List<Mutation> getMutations() {
        return collect(Mutation.class, false);
    }

    List<BindingSpec> getSpecs() {
        return collect(BindingSpec.class, false);
    }

    List<RuleEntry> getRules() {
        return collect(RuleEntry.class, true);
    }

    private <M> List<M> collect(Class<M> type, boolean rules) {
        final List<M> out = new ArrayList<M>();
        for (int i = 0; i < sets.size(); i++) {
            if (depths.get(i) != sets.get(i).actions.size()) {
                continue;
            }
            for (final Mutation mutation : sets.get(i).mutations) {
                if (type.isInstance(mutation) && mutation instanceof RuleEntry == rules) {
                    out.add(type.cast(mutation));
                }
            }
        }
        return out;
    }
}
