package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** The endpoint of a target's methods bound to one-way messages. */
class ReceiverEndpoint extends MessageEndpoint {
    ReceiverEndpoint(Object target, Map<String, Method> methods, RuleContext.Dispatcher dispatcher) {
        super(target, methods, dispatcher);
    }
}
