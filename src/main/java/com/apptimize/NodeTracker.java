/*
 * Walks a config tree depth-first, bracketing each node with session.enter and exit and visiting
 * its children only if the session filter accepts it.
 */
package com.apptimize;

/**
 * Depth-first walk of a config tree for one session.
 */
class NodeTracker {
    private final BaseSession session;

    NodeTracker(BaseSession session) {
        this.session = session;
    }

    boolean walk(Composite node) {
        session.enter(node);
        boolean go = node.accept(session.filter);
        if (go) {
            for (Composite child : node.getChildren()) {
                walk(child);
            }
        }
        session.exit(node);
        return go;
    }
}
