package com.apptimize;

import java.lang.reflect.Method;

/**
 * Turns hooked calls of a third-party analytics library into SDK events and attributes. The methods to hook come
 * from the caller, once per enabled Feature, at SDK start when FeatureFlags.isEnabled().
 */
class EventInstrumentation {
    static final String TAG = EventInstrumentation.class.getSimpleName();

    final ExperimentManager eventTracker;

    EventInstrumentation(ExperimentManager eventTracker) {
        this.eventTracker = eventTracker;
    }

    // target's arguments by position become the attributes named by attrKeys; a Map after them adds more
    void hookStandardEvent(Method target, String[] attrKeys, String eventName, Feature source) {
        FeatureFlags.hook(target, new StandardEventHandler(this, attrKeys, eventName, source));
    }

    // target takes an object whose JSON properties are tracked
    void hookPropertiesEvent(Method target, Feature source) {
        FeatureFlags.hook(target, new PropertiesEventHandler(this, source));
    }

    // target takes (String eventName, JSONObject properties)
    void hookEventWithProperties(Method target, Feature source) {
        FeatureFlags.hook(target, new EventWithPropertiesHandler(this, source));
    }

    // target takes (String name, String value), set as a custom attribute
    void hookSetAttribute(Method target) {
        FeatureFlags.hook(target, new SetAttributeHandler(this));
    }
}
