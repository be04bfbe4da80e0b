package com.apptimize;

/** Carries named calls, with the sender's state checksum, to the bridge peer. */
interface JsBridge {
    void call(String method, long checksum, Object... args);
}
