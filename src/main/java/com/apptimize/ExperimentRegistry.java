package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The variants found active during one evaluation walk, in visit order, each once. */
final class ExperimentRegistry {
    private final Set<EntityRef> entries = new LinkedHashSet<EntityRef>();

    private ExperimentRegistry() {
    }

    static ExperimentRegistry create() {
        return new ExperimentRegistry();
    }

    void add(EntityRef entry) {
        entries.add(entry);
    }

    List<EntityRef> getEntries() {
        return Collections.unmodifiableList(new ArrayList<EntityRef>(entries));
    }
}
