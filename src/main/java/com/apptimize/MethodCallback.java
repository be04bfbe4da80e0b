package com.apptimize;

import java.lang.reflect.Method;

/** A handler that does nothing; used to check that a method can be hooked. */
final class MethodCallback extends MethodHandler {
    MethodCallback() {
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
    }
}
