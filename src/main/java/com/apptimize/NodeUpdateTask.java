package com.apptimize;

/**
 * Task which pauses a node
 */
class NodeUpdateTask extends Task {
    /** owning node updater */
    final NodeUpdater owner;
    /** node pointed to */
    final MethodTracker node;

    NodeUpdateTask(NodeUpdater owner, MethodTracker node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.pause();
    }
}
