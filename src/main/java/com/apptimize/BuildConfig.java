package com.apptimize;

/** Build switches (written by hand: there is no Gradle build to generate it). All off in release builds. */
public final class BuildConfig {
    // Logs every level under the caller's tag
    public static final boolean DEBUG = false;
    // Turns on FileLogger's debug log file
    public static boolean DEBUG_LOGGING_BOOL = false;
    // Records each property-setter call a view binding makes
    public static final boolean recordCalls = false;
}
