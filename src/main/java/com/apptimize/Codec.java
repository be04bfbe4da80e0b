package com.apptimize;

/**
 * Two-way conversion between a JSON form J and a value W. Implementers use one name of each pair below, which the
 * other name calls; an implementer must override one member of each pair (overriding neither recurses forever).
 */
public interface Codec<J, W> {
    default W fromJson(J json) {
        return decode(json);
    }

    default W decode(J json) {
        return fromJson(json);
    }

    default J toJson(W value) {
        return encode(value);
    }

    default J encode(W value) {
        return toJson(value);
    }

    default Class<J> getJavaType() {
        return getJsonClass();
    }

    default Class<J> getJsonClass() {
        return getJavaType();
    }

    default Class<W> getWrapperType() {
        return getStateClass();
    }

    default Class<W> getStateClass() {
        return getWrapperType();
    }

    default Class<J> getInputType() {
        return getJavaType();
    }

    /** Decodes only for the side effects of decoding (resolvers record the URIs they see). */
    default void process(J json) {
        fromJson(json);
    }
}
