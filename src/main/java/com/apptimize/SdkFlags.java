package com.apptimize;

final class SdkFlags {
    /** Opaque flag; false keeps the app-private storage. */
    static boolean useAlternateStorage = false;

    private SdkFlags() {
    }
}
