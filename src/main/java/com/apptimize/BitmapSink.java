package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands the bitmaps BitmapCache loads to the ImageCache. */
class BitmapSink {
    private final ImageCache owner;

    BitmapSink(ImageCache owner) {
        this.owner = owner;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        owner.onBitmapLoaded(uri, bitmap, requestId);
    }
}
