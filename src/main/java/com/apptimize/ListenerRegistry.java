/*
 * Tells registered callbacks of a value change with its attribute id.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners told when a value of a tracked object changes. */
class ListenerRegistry {
    /**
     * Copy-on-write, so listeners added during notify do not disturb iteration.
     */
    private final List<ValueCallback> listeners = new CopyOnWriteArrayList<ValueCallback>();

    ListenerRegistry(ActivityTaskRunner runner, ConfigContext configContext) {
    }

    void addListener(ValueCallback listener) {
        listeners.add(listener);
    }

    void notify(Object value, int attributeId) {
        for (final ValueCallback listener : listeners) {
            // Called in registration order; a listener added twice is called twice.
            listener.accept(value, attributeId);
        }
    }
}
