package com.apptimize;

import android.view.View;

/** Takes the value the app wrote to a bound property as the original to restore. */
class ValueTask extends Task {
    final ViewTreeNode node;
    final PropertyBinding binding;
    final View view;

    ValueTask(ViewTreeNode node, PropertyBinding binding, View view) {
        this.node = node;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            node.valueCache.put(binding, binding.get(view));
        } catch (RuntimeException e) {
            Logger.warningThrowable(ViewTreeNode.logTag, binding.getName(), e);
        }
    }
}
