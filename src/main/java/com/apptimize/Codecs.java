/*
 * Adapts typed codecs for places where JSON values arrive as plain Object.
 */
package com.apptimize;

import org.json.JSONException;

final class Codecs {
    private Codecs() {
    }

    /** Widens a codec's JSON side to Object, checking the type of what it is given. */
    static <J, W extends WrapperView> Codec<Object, W> adapt(final Codec<J, W> codec) {
        return new Codec<Object, W>() {
            @Override
            public W fromJson(Object json) {
                // The type check runs before the cast, so a value of the wrong JSON kind fails
                // with a JSONException that names the expected class; for example, a String codec
                // given 42 throws "Expected String: 42".
                if (!codec.getJavaType().isInstance(json)) {
                    throw new JSONException("Expected " + codec.getJavaType().getSimpleName() + ": " + json);
                }
                return codec.fromJson(codec.getJavaType().cast(json));
            }

            @Override
            public Object toJson(W value) {
                return codec.toJson(value);
            }

            @Override
            public Class<Object> getJavaType() {
                // Reports Object as the JSON side, so callers treat the adapter as accepting any
                // JSON value.
                return Object.class;
            }

            @Override
            public Class<W> getWrapperType() {
                return codec.getWrapperType();
            }
        };
    }
}
