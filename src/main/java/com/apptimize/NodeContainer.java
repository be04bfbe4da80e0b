package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node of the tracked view tree: a root (ScreenInfo) or a view (ViewTreeNode). Roots and views name the same
 * four operations differently; each implementor overrides one name of each pair.
 */
public interface NodeContainer {
    /** the match state of this node */
    default ChangeSetMatch getState() {
        return getConfig();
    }

    default ChangeSetMatch getConfig() {
        return getState();
    }

    /** a fresh list of the descriptors from the root down to this node */
    default List<ActionItem> collectActions() {
        return getTrackers();
    }

    default List<ActionItem> getTrackers() {
        return collectActions();
    }

    JSONObject toJson();

    /** adds the nodes below this one */
    default void collectNodes(Set<NodeContainer> nodes) {
        addTo(nodes);
    }

    default void addTo(Set<NodeContainer> nodes) {
        collectNodes(nodes);
    }

    /** restores the original values of the nodes not in keep */
    default void revert(boolean inTreeOfRoot, Set<NodeContainer> keep) {
        collectInto(inTreeOfRoot, keep);
    }

    default void collectInto(boolean inTreeOfRoot, Set<NodeContainer> keep) {
        revert(inTreeOfRoot, keep);
    }
}
