/*
 * Declares, on top of NodeContainer, lifecycle controls, a property-change hook taking the
 * enclosing Method, and attachment to a parent container under a view id.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface MethodTracker extends NodeContainer {
    void begin();

    void end();

    void pause();

    void resume();

    void reset();

    void flush();

    <S, T, V> void onPropertyChanged(PropertyBinding<S, T, V> binding, Method historicalEnclosingMethod);

    void setParent(NodeContainer viewMethodTracker, Integer viewId);
}
