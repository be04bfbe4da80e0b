/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null; otherwise
 * a.equals(b) decides. equal delegates to areEqual.
 */
package com.apptimize;

/** Null-safe equality. */
final class Equality {
    private Equality() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }
}
