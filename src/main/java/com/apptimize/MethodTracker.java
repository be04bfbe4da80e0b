package com.apptimize;

import java.lang.reflect.Method;

public interface MethodTracker extends NodeContainer {
    void begin();

    void end();

    void pause();

    void resume();

    void reset();

    void flush();

    <S, T, V> void onMethod(PropertyBinding<S, T, V> binding, Method historicalEnclosingMethod);

    void onPair(NodeContainer viewMethodTracker, Integer viewId);
}
