/*
 * Deletes each file in the bitmap cache directory whose name is not the cache file name of a
 * needed URI. run first maps the URIs in neededUris through cache.toFileName into a name set. It
 * then lists the directory and deletes everything outside that set, relaxing the thread's
 * StrictMode disk-write policy only for that step and restoring the old policy in finally.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends Task {

    final BitmapCache cache;
    final Set neededUris;

    CacheCleanupTask(BitmapCache cache, Set neededUris) {
        this.cache = cache;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // While ImageCache.flipped is set, both loops stop after their first element, so at most
        // one name is kept and at most one file is checked.
        boolean flipped = ImageCache.flipped;

        Set uris = neededUris;
        Set<String> fileNames = new HashSet<>();

        for (Object n : uris) {
            URI uri = (URI) n;
            fileNames.add(cache.toFileName(uri));
            if (flipped) {
                break;
            }
        }

        // Cache maintenance is a write operation, not allowed in strict mode
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File[] files = BitmapCache.getCacheDir(cache.context).listFiles();
            for (File file : files) {
                if (!fileNames.contains(file.getName())) {
                    file.delete();
                }
                if (flipped) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
