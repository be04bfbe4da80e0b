/*
 * Holds one public mutable static flag, false by default.
 */
package com.apptimize;

final class StateFlags {
    public static boolean toggled = false;
}
