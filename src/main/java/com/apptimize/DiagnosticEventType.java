package com.apptimize;

/** Kinds of diagnostic events reported to the server. */
public enum DiagnosticEventType {
    CACHED_CONFIG_LOADED,
    CONFIG_CACHE_STATUS,
    VARIABLE_MISMATCH,
    CONFIG_ERROR,
    SIGNING_CERTIFICATE
}
