package com.apptimize;

/** The developer switch for the trace files: set it before TraceLogger loads, in trace builds only. */
final class TraceConfig {
    static boolean enabled = false;
}
