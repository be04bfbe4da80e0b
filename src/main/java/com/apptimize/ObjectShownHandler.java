/*
 * Forwards an intercepted call's target object to ViewTracker.onObjectShown and ignores the method
 * and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ObjectShownHandler extends MethodHandler {
    final ViewTracker outer;

    ObjectShownHandler(ViewTracker tracker) {
        this.outer = tracker;
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        Object object = obj;
        this.outer.onObjectShown(object);
    }
}
