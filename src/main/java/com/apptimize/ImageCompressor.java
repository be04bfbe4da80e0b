/*
 * Turns a Bitmap into in-memory JPEG bytes inside a CompressionResult, after scaling it so its
 * longer side becomes 700 pixels. compressWithQuality encodes the whole scaled frame at quality 30
 * or 80. compressTrimmed runs the scaled frame through a FrameDiffTracker and encodes only the
 * rectangle it returns. Both paths share computeScale, scaleBitmap and buildResult. The scale and
 * crop rectangle stored in each result are in scaled-image pixels.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    /**
     * One tracker per compressor instance, so successive compressTrimmed calls on the same
     * instance go through the same tracker, while separate instances each have their own.
     */
    private FrameDiffTracker trimmer = new FrameDiffTracker();

    /**
     * Factor that maps the longer side to 700 pixels: a 1400x1000 bitmap gives 0.5, and a 350x200
     * bitmap gives 2.0, so small images are enlarged.
     */
    private double computeScale(Bitmap buffer) {
        int longestSide = Math.max(buffer.getWidth(), buffer.getHeight());
        return 700.0 / longestSide;
    }

    private Bitmap scaleBitmap(Bitmap buffer, double scale) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 0.5 * 1001 = 500.5
        // becomes 501.
        int scaledHeight = (int)(scale * buffer.getHeight() + 0.5);
        int scaledWidth = (int)(scale * buffer.getWidth() + 0.5);
        return Bitmap.createScaledBitmap(buffer, scaledWidth, scaledHeight, true);
    }

    private CompressionResult buildResult(Bitmap bitmap, double scale, Rect crop, boolean trimmed, int quality) {
        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, imageData);
        CompressionResult compressionResult = new CompressionResult(this);
        compressionResult.data = imageData;
        compressionResult.cropRect = crop;
        compressionResult.scale = scale;
        compressionResult.trimmed = trimmed;
        return compressionResult;
    }

    //compresses the buffer without regard to changes
    public CompressionResult compressWithQuality(Bitmap buffer, boolean lowQuality) {
        double scale = computeScale(buffer);
        int quality = lowQuality ? 30 : 80;
        Bitmap scaledBuffer = scaleBitmap(buffer, scale);
        // Full-frame crop in scaled coordinates, e.g. 0,0,700,500 for a 1400x1000 source.
        Rect crop = new Rect(0,0, scaledBuffer.getWidth(), scaledBuffer.getHeight());
        CompressionResult result = buildResult(scaledBuffer, scale, crop, false, quality);
        if(CompressionResult.enabled){
            Task.flag = !Task.flag;
        }
        return result;
    }

    //compresses the buffer. Returns null if there have been no changes
    public CompressionResult compressTrimmed(Bitmap buffer) {
        double scale = computeScale(buffer);
        Bitmap scaledBuffer = scaleBitmap(buffer, scale);
        // Bounds are computed on the scaled bitmap, so they are already in scaled pixels and can
        // be used directly for cropping below.
        Rect bounds = trimmer.diffBounds(scaledBuffer);
        if (bounds == null) {
            return null;
        }
        Bitmap trimmedBitmap = cropBitmap(scaledBuffer, bounds);
        // Trimmed output always uses quality 80, with no low-quality option.
        return buildResult(trimmedBitmap, scale, bounds, true, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect bounds) {
        // Width and height come from the rectangle's edges, e.g. left 10 and right 110 give a
        // width of 100.
        return Bitmap.createBitmap(
                bitmap,
                bounds.left,
                bounds.top,
                bounds.right - bounds.left,
                bounds.bottom - bounds.top
        );
    }
}
