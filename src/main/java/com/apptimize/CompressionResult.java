package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/** A compressed frame: the JPEG bytes, the rectangle they cover in scaled coordinates, the scale, and whether it is cropped to what changed. */
public class CompressionResult {
    static boolean enabled = false;

    ByteArrayOutputStream data;
    Rect cropRect;
    double scale;
    boolean trimmed;

    CompressionResult(ImageCompressor owner) {
    }
}
