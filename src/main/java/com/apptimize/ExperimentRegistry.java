package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The variants found active during one evaluation walk, in visit order, each once. */
final class ExperimentRegistry {
    private final Set<Variant> entries = new LinkedHashSet<Variant>();

    private ExperimentRegistry() {
    }

    static ExperimentRegistry create() {
        return new ExperimentRegistry();
    }

    void add(Variant entry) {
        entries.add(entry);
    }

    List<Variant> getEntries() {
        return Collections.unmodifiableList(new ArrayList<Variant>(entries));
    }
}
