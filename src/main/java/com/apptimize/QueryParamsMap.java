/*
 * A HashMap of query parameters seeded at construction with two entries from a static string
 * table, the second value being the builder's text at that moment; toString copies the text, so
 * later builder edits leave the stored value unchanged.
 */
package com.apptimize;

import java.util.HashMap;

final class QueryParamsMap extends HashMap<String, Object> {
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };

    final StringBuilder builder;

    QueryParamsMap(StringBuilder builder_) {
        builder = builder_;
        put(strings[0], strings[1]);
        put(strings[2], builder.toString());
    }

    /** Decodes an entry of the XOR-encoded string table. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each character is XORed with one of five keys chosen by its index modulo 5, so
            // running the same pass twice restores the input; the result is interned.
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
