package com.apptimize;

/** Kinds of diagnostic events reported to the server. */
public enum EventType2 {
    CACHED_CONFIG_LOADED,
    CONFIG_CACHE_STATUS,
    VARIABLE_MISMATCH,
    CONFIG_ERROR,
    SIGNING_CERTIFICATE
}
