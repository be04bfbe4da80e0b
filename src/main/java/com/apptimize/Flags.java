/*
 * Holds a single static enabled switch, false by default.
 */
package com.apptimize;

final class Flags {
    static boolean enabled = false;
}
