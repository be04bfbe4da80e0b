/*
 * Converter for values JSON can hold directly: wrap and unwrap return their argument unchanged,
 * and both the key type and the value type are the class passed to forClass.
 */
package com.apptimize;

/** The identity conversion of values whose class JSON holds as is. */
public final class ColorSupport<T> implements Converter<T, T> {
    private final Class<T> cls;

    private ColorSupport(Class<T> cls) {
        this.cls = cls;
    }

    public static <T> ColorSupport<T> forClass(Class<T> cls) {
        // Each call makes a new instance; for example, forClass(Integer.class) reports Integer for
        // both types.
        return new ColorSupport<T>(cls);
    }

    @Override
    public T wrap(T value) {
        return value;
    }

    @Override
    public T unwrap(T value) {
        return value;
    }

    @Override
    public Class<T> getKeyType() {
        return cls;
    }

    @Override
    public Class<T> getValueType() {
        return cls;
    }
}
