package com.apptimize;

import java.lang.reflect.Method;

/** Binds a target's methods to the names of one-way messages. */
class ReceiverBinder extends HandlerBinder {
    ReceiverBinder(Object target) {
        super(target);
    }

    @Override
    ReceiverBinder bind(String name, Method method) {
        super.bind(name, method);
        return this;
    }

    @Override
    ReceiverEndpoint build(RuleContext.Dispatcher dispatcher) {
        return new ReceiverEndpoint(target, methods, dispatcher);
    }
}
