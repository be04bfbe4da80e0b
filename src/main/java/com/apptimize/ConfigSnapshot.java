/*
 * An immutable record of one evaluation: the result, the setting maps, the key-to-id map, the
 * experiment ids, the keys and the view changes. The constructor copies each collection into an
 * unmodifiable wrapper, so later edits to the inputs do not show through.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The immutable outcome of evaluating a config (a null collection becomes empty). */
final class ConfigSnapshot {
    private final ConfigResult result;
    private final Map<String, ConditionSet> states;
    private final Map<String, ConditionSet> targetingStates;
    private final Map<String, Long> keyIds;
    private final Set<Long> experimentIds;
    private final Set<String> keys;
    private final List<ViewChangeSet> changes;

    ConfigSnapshot(final ConfigResult result, final Map<String, ConditionSet> states,
                   final Map<String, ConditionSet> targetingStates, final Map<String, Long> keyIds,
                   final Set<Long> experimentIds, final Set<String> keys, final List<ViewChangeSet> changes) {
        this.result = result;
        this.states = copy(states);
        this.targetingStates = copy(targetingStates);
        this.keyIds = copy(keyIds);
        // A null input becomes an empty collection, so the getters never return null.
        this.experimentIds = Collections.unmodifiableSet(experimentIds == null ? new HashSet<>() : new HashSet<>(experimentIds));
        this.keys = Collections.unmodifiableSet(keys == null ? new HashSet<>() : new HashSet<>(keys));
        this.changes = Collections.unmodifiableList(changes == null ? new ArrayList<>() : new ArrayList<>(changes));
    }

    private static <V> Map<String, V> copy(final Map<String, V> map) {
        // A shallow copy: the map is new, but its values are shared with the input.
        return Collections.unmodifiableMap(map == null ? new HashMap<>() : new HashMap<>(map));
    }

    /**
     * The returned views throw UnsupportedOperationException when modified.
     */
    Map<String, ConditionSet> getStates() {
        return this.states;
    }

    Map<String, Long> getKeyIds() {
        return this.keyIds;
    }

    Set<Long> getExperimentIds() {
        return this.experimentIds;
    }

    List<ViewChangeSet> getChanges() {
        return this.changes;
    }

    Set<String> getKeys() {
        return this.keys;
    }
}
