package com.apptimize;

import java.lang.reflect.Method;

/** Hook on a property setter: tells the dispatcher that app code wrote the property. */
class MethodInvocationHandler extends MethodHandler {
    private final ViewTreeFactory delegate;
    private final PropertyBinding<?, ?, ?> binding;
    private final Method method;

    MethodInvocationHandler(ViewTreeFactory delegate, PropertyBinding<?, ?, ?> binding, Method method) {
        this.delegate = delegate;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void invoke(Method called, Object receiver, Object[] args) {
        if (receiver != null) {
            delegate.onPropertyCall(receiver, binding, method);
        }
    }
}
