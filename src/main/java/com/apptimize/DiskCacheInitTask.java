/*
 * Task whose run asks the given BitmapCache to create its cache directory.
 */
package com.apptimize;

/** Creates the image cache directory. */
class DiskCacheInitTask extends Task {
    private final BitmapCache cache;

    DiskCacheInitTask(BitmapCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        cache.createCacheDir();
    }
}
