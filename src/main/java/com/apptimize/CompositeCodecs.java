/*
 * Builds one codec from two converters in a chain: decoding runs the inner converter and then the
 * outer one, and encoding runs them in reverse order. The type accessors report the inner
 * converter's JSON class and the outer converter's value class.
 */
package com.apptimize;

final class CompositeCodecs {
    private CompositeCodecs() {
    }

    /** The codec J -> M -> W made of inner (J <-> M) and outer (M <-> W). */
    static <J, M, W> Codec<J, W> combine(final Converter<M, W> outer, final Converter<J, M> inner) {
        return new Codec<J, W>() {
            @Override
            public W fromJson(J json) {
                return outer.wrap(inner.fromJson(json));
            }

            @Override
            public J toJson(W value) {
                return inner.toJson(outer.unwrap(value));
            }

            @Override
            public Class<J> getJavaType() {
                return inner.getJsonClass();
            }

            @Override
            public Class<W> getWrapperType() {
                return outer.getValueType();
            }
        };
    }
}
