/*
 * Answers selector key lookups for one view by finding the key's property binding, preferring a
 * recorded original over the live value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/** Supplies a view's property values to selector patterns: the original value where a change set replaced it. */
class ViewStateRequest extends CompareOptions {
    private final ViewBindingRegistry registry;
    private final View view;
    private final Map<PropertyBinding<?, ?, ?>, Object> originals;

    ViewStateRequest(ViewBindingRegistry registry, View view, Map<PropertyBinding<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }

    @Override
    public Object lookup(String key) {
        final PropertyBinding<?, ?, ?> binding = registry.find(view, key);
        if (binding == null) {
            return null;
        }
        // This checks containsKey rather than testing for null, so an original that was null is
        // still returned instead of the changed live value.
        if (originals.containsKey(binding)) {
            return originals.get(binding);
        }
        // A getter that throws reads as null, the same as an unknown key.
        try {
            return binding.get(view);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
