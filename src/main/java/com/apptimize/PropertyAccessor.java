package com.apptimize;

import java.lang.reflect.Method;

/** Reads and writes a property of type T on views of class V. */
public interface PropertyAccessor<T, V> {
    /** @return the view class */
    Class<V> getValueType();

    /** @return the setter, whose calls are hooked */
    Method getMethod() throws NoSuchMethodException;

    void set(V target, T value);

    T get(V target);

    default Class<V> getOwnerClass() {
        return getValueType();
    }
}
