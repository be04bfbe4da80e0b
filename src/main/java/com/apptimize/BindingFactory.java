/*
 * Builds ActionItem descriptors, each wrapping an ActivityInfoMap of key, class, parent class and
 * an optional position.
 */
package com.apptimize;

/** Builds the descriptors of activities, screens and fragments. */
final class BindingFactory {
    private BindingFactory() {
    }

    static ActionItem create(String key, Class<?> cls, Class<?> parent) {
        // The three-argument form passes a null position.
        return create(key, cls, parent, null);
    }

    static ActionItem create(String key, Class<?> cls, Class<?> parent, Integer position) {
        return new ActionItem(new ActivityInfoMap(key, cls, parent, position));
    }

    static ActionItem createVersioned(String key, Class<?> cls, Class<?> parent, Integer position) {
        // Behaves the same as create with a position; the versioned name adds no other behavior.
        return create(key, cls, parent, position);
    }
}
