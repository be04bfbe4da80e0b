package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** The endpoint of a target's bound methods on a dispatcher. */
class MessageEndpoint {
    final Object target;
    final Map<String, Method> methods;
    final RuleContext.Dispatcher dispatcher;

    MessageEndpoint(Object target, Map<String, Method> methods, RuleContext.Dispatcher dispatcher) {
        this.target = target;
        this.methods = methods;
        this.dispatcher = dispatcher;
    }
}
