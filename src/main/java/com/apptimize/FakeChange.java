/*
 * Holds one mutable static boolean flag, false until a caller sets it.
 */
package com.apptimize;

final class FakeChange {
    public static boolean flag = false;
}
