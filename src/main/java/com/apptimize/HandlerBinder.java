package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Binds a target's (private) methods to message names and builds the endpoint for them. */
class HandlerBinder {
    final Object target;
    final Map<String, Method> methods = new HashMap<String, Method>();

    HandlerBinder(Object target) {
        this.target = target;
    }

    HandlerBinder bind(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    MessageEndpoint build(RuleContext.Dispatcher dispatcher) {
        return new MessageEndpoint(target, methods, dispatcher);
    }
}
