/*
 * Finds stored config files in an app-private directory and reports a readable file's modification
 * time as a TimestampedValue. Each disk access relaxes StrictMode's disk-write check for the call
 * and restores the caller's policy afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;

/** The private directory that holds the stored configs, and their timestamps. */
final class ConfigFiles {
    // hidden constant: the directory name
    private static final String DIR = "";

    private ConfigFiles() {
    }

    /** The stored config's timestamp, or null; a stored file that cannot be read is deleted. */
    static TimestampedValue loadConfig(Context context, RuleContext ruleContext, String name) {
        return load(getFile(context, name), true);
    }

    static TimestampedValue loadDefaultConfig(Context context, RuleContext ruleContext, String name) {
        // Works like loadConfig, except that an unreadable file is kept rather than deleted.
        return load(getFile(context, name), false);
    }

    private static TimestampedValue load(File file, boolean deleteUnreadable) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.isFile()) {
                return null;
            }
            // A file whose contents read back as null counts as unreadable and returns null, the
            // same as a missing file.
            if (FileUtils.readFile(file) == null) {
                if (deleteUnreadable) {
                    file.delete();
                }
                return null;
            }
            return new TimestampedValue(DeviceUtils.toDate(file.lastModified()), null);
        } finally {
            // Restores the caller's policy on every path, including when an exception is thrown.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static File getDirectory(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Context.getDir creates the directory if it does not exist yet.
            return context.getDir(DIR, Context.MODE_PRIVATE);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
