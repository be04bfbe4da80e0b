package com.apptimize;

import java.net.URI;

/** Loads an image from the disk cache or its URI. */
class LoadTask extends Task {
    private final BitmapCache cache;
    private final URI uri;
    private final int variantId;

    LoadTask(BitmapCache cache, URI uri, int variantId) {
        this.cache = cache;
        this.uri = uri;
        this.variantId = variantId;
    }

    @Override
    public void run() {
        cache.loadBitmap(uri, variantId);
    }
}
