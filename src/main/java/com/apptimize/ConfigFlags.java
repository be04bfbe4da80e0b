package com.apptimize;

/**
 * A process-wide switch that ConfigResult reads while parsing; it is off by default.
 */
final class ConfigFlags {
    static boolean enabled = false;
}
