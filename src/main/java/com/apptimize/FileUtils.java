package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class FileUtils {
    private FileUtils() {
    }

    /** The whole file as UTF-8 text, or null if it is missing, a directory or unreadable. */
    static String readFile(File file) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (!file.isFile()) {
                return null;
            }
            return new String(CryptoUtils.readAllBytes(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
