/*
 * Decodes Base64 text with Android's default flags and turns malformed input into an IOException.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

final class Base64Decoder {
    private Base64Decoder() {
    }

    static byte[] decode(String s) throws IOException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Android reports bad Base64 with IllegalArgumentException, so wrapping it gives
            // callers a single checked error type.
            throw new IOException(e);
        }
    }
}
