/*
 * Calls resume on the stored MethodTracker when the task runs.
 */
package com.apptimize;

class NodeFlushTask extends Task {

    final NodeProcessor processor;
    final MethodTracker node;

    NodeFlushTask(NodeProcessor processor, MethodTracker node) {
        this.processor = processor;
        this.node = node;
    }

    @Override
    public void run() {
        node.resume();
    }
}
