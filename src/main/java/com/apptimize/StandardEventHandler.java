/*
 * Handles a standard event call whose positional arguments map to the configured attribute keys.
 * An optional trailing Map may add extra attributes, and the result is tracked under a fixed event
 * name and Feature.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class StandardEventHandler extends MethodHandler {
    final String[] attrKeys;
    final EventInstrumentation outer;
    final String standardEventName;
    final Feature source;

    StandardEventHandler(EventInstrumentation instrumentation, String[] attrKeys, String standardEventName, Feature feature) {
        this.outer = instrumentation;
        this.attrKeys = attrKeys;
        this.standardEventName = standardEventName;
        this.source = feature;
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        Map deviceProps = new HashMap<>();
        // an optional map of extra attributes follows the positional arguments
        if (values.length > this.attrKeys.length && values[this.attrKeys.length] != null) {
            deviceProps.putAll((Map) values[this.attrKeys.length]);
        }
        // Positional values go in after the extra map, so they overwrite any entry with the same
        // key.
        for (int i = 0; i < this.attrKeys.length; i++) {
            Object value = values[i];
            // A null value or a null key at a position skips that pair, so a key can be set to
            // null to ignore an argument.
            if (!(value == null || this.attrKeys[i] == null)) {
                deviceProps.put(this.attrKeys[i], value);
            }
        }
        this.outer.eventTracker.trackEvent(this.standardEventName, this.source, deviceProps);
    }
}
