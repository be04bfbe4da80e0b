/*
 * Static helpers: creating a directory under relaxed disk-write policy, a stack-trace string, and
 * a null-safe equality test.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;

final class FileIO {

    private FileIO() {
    }

    /** Creates the SDK's file directory. */
    static void setup(File directory) {
        // StrictMode would flag mkdirs on a strict thread, so writes are allowed and the previous
        // policy is restored in finally, even if mkdirs throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            directory.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    static String stackTrace(Throwable error) {
        return Logger.stackTraceString(error);
    }

    /** Null-safe equals. */
    static boolean equal(Object a, Object b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }
}
