/*
 * Forwards an intercepted call's target object to ViewTracker.onObjectHidden and ignores the
 * method and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ObjectHiddenHandler extends MethodHandler {
    final ViewTracker outer;

    ObjectHiddenHandler(ViewTracker tracker) {
        this.outer = tracker;
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        Object object = obj;
        this.outer.onObjectHidden(object);
    }
}
