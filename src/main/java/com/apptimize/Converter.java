package com.apptimize;

/**
 * Two-way conversion between an outer (JSON-side) form A and an inner value B. Implementers override one member of
 * each pair, which the other name calls (overriding neither recurses forever).
 */
public interface Converter<A, B> {
    default B wrap(A a) {
        return fromJson(a);
    }

    default B fromJson(A a) {
        return wrap(a);
    }

    default A unwrap(B b) {
        return toJson(b);
    }

    default A toJson(B b) {
        return unwrap(b);
    }

    default Class<A> getKeyType() {
        return getJsonClass();
    }

    default Class<A> getJsonClass() {
        return getKeyType();
    }

    Class<B> getValueType();
}
