/*
 * Receives intercepted method calls; subclasses override the three-argument invoke, and the base
 * version throws UnsupportedOperationException.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class MethodHandler {
    public static int callCount;
    public static boolean debugEnabled;

    /**
     * The result receiver is dropped, so any subclass that overrides only the three-argument form
     * handles both.
     */
    public void invoke(Method method, Object obj, Object[] values, Object resultReceiver) {
        invoke(method, obj, values);
    }

    public void invoke(Method method, Object obj, Object[] values) {
        throw new UnsupportedOperationException();
    }
}
