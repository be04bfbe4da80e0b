/*
 * Converts between a colour int and a SolidColorBackground: wrap builds one with a null first
 * argument, and unwrap reads its colour back.
 */
package com.apptimize;

public class SolidColorConverter implements Converter<Integer, SolidColorBackground> {
    @Override
    public SolidColorBackground wrap(Integer value) {
        return new SolidColorBackground(null, value);
    }

    @Override
    public Integer unwrap(SolidColorBackground wrapped) {
        return wrapped.getColor();
    }

    @Override
    public Class<Integer> getKeyType() {
        return Integer.class;
    }

    @Override
    public Class<SolidColorBackground> getValueType() {
        return SolidColorBackground.class;
    }
}
