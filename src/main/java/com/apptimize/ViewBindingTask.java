/*
 * Applies a node's pending property values to one view. run first collects the PropertyBinding for
 * each spec in the node's current state and hands that set to node.restoreValues. It then walks
 * the specs again, records each property's original value in node.valueCache the first time it is
 * touched, and writes the spec's value only when it differs from the current one. A layout is
 * requested only when some value actually changed.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Class used to bind pending changes to a view
 */
class ViewBindingTask extends Task {
    /** node to which this is binding changes */
    final ViewTreeNode node;
    /** view onto which this is binding changes */
    final View view;

    ViewBindingTask(ViewTreeNode node, View view) {
        super();
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        int debugLevel = DebugFlags.level;
        // build of set of bindings
        Set<PropertyBinding> boundBindings = new HashSet<PropertyBinding>();
        // This first pass only gathers the bindings that exist on this view. Specs whose key has
        // no binding are skipped here and warned about in the second pass.
        for (BindingSpec b : node.currentState.getSpecs()) {
            // find the snapshot property
            PropertyBinding snapshotBinding = node.snapshotProvider.find(view, b.getKey());
            if (snapshotBinding != null) {
                boundBindings.add(snapshotBinding);
            }
            if (debugLevel != 0) break;
        }
        node.restoreValues(boundBindings);

        boolean applied = false;
        for (BindingSpec b : node.currentState.getSpecs()) {
            // find the snapshot property
            PropertyBinding snapshotBinding = node.snapshotProvider.find(view, b.getKey());
            if (snapshotBinding == null) {
                String message = String.format(messages[2], view.toString(), b.getKey());
                Logger.warning(ViewTreeNode.logTag, message);
                if (debugLevel == 0) {
                    continue;
                }
            }

            // apply!
            boolean oldIsApplying = node.isApplying;
            node.isApplying = true;
            try {
                Object oldValue = snapshotBinding.getValue(view);
                // Only the first value seen for a binding is cached, so repeated runs keep the
                // view's original value rather than a value this task has already written.
                if (!node.valueCache.containsKey(snapshotBinding)) {
                    node.valueCache.put(snapshotBinding, oldValue);
                }

                // Comparing with jsonEquals first avoids a write, and the layout request that
                // would follow, when the view already shows the target value.
                if (!JsonUtils.jsonEquals(oldValue, b.getValue())) {
                    snapshotBinding.setValue(view, b.getValue());
                    applied = true;
                }
            } catch (PropertyException e) {
                Logger.warningAltTagThrowable(ViewTreeNode.logTag, messages[0] + snapshotBinding.getName(), e);
            } catch (JSONException e) {
                Logger.warningAltTagThrowable(ViewTreeNode.logTag, messages[1] + snapshotBinding.getName(), e);
            } finally {
                // The saved flag is restored instead of writing false, so the flag stays correct
                // if this runs while the node is already applying.
                node.isApplying = oldIsApplying;
            }
            if (debugLevel != 0) break;
        }

        // Because a value is always cached before any write, valueCache is non-empty whenever
        // applied is true, so the layout request fires exactly when at least one property changed.
        if (!node.valueCache.isEmpty() && applied) {
            // fire a layout request
            view.requestLayout();
        }
    }

    private static final String[] messages;

    // strings are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] encoded = { "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    default:
                        mask = 111;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        messages = encoded;
    }
}
