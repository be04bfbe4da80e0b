/*
 * Holds one mutable static debug switch, off until something sets it.
 */
package com.apptimize;

final class RenderFlags {
    static boolean debugEnabled = false;
}
