/*
 * Both directions return the same Integer object, null included.
 */
package com.apptimize;

/** The identity conversion of int property values. */
public class IntIdentityConverter implements Converter<Integer, Integer> {
    @Override
    public Integer wrap(Integer value) {
        return value;
    }

    @Override
    public Integer unwrap(Integer value) {
        return value;
    }

    @Override
    public Class<Integer> getKeyType() {
        // Key and value types are both Integer.
        return Integer.class;
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
