/*
 * Finds the rectangle of pixels that changed between successive bitmap frames. It keeps two byte
 * buffers, each sized to one frame, and alternates which one receives the next frame, so one
 * buffer holds the previous frame and the other the new one. diffBounds resets both buffers and
 * reports the whole frame when there is no previous frame or the size changed. Otherwise it copies
 * the new frame in and has findChangedBounds compare the two buffers byte by byte, returning null
 * when nothing differs.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffTracker {
    private static final String tag = FrameDiffTracker.class.getSimpleName();

    /**
     * Two frame snapshots. bufferIndex names the one that the next frame overwrites.
     */
    private ByteBuffer[] buffers = new ByteBuffer[2];
    private int bufferIndex = 1;
    private Rect bounds = new Rect();

    private void copyToBuffers(Bitmap frame) {
        int frameBytes = frame.getHeight() * frame.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(frameBytes);
        this.buffers[1] = ByteBuffer.allocate(frameBytes);
        frame.copyPixelsToBuffer(this.buffers[0]);
        this.buffers[0].rewind();
        // Buffer 0 now holds this frame, so the next frame goes into buffer 1.
        this.bufferIndex = 1;
        this.bounds = new Rect(0, 0, frame.getWidth(), frame.getHeight());
    }

    private boolean sameSize(Bitmap frame) {
        Rect otherBounds = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        return otherBounds.width() == this.bounds.width() && otherBounds.height() == this.bounds.height();
    }

    public Rect diffBounds(Bitmap newFrame) {
        boolean debug = RenderFlags.debugEnabled;
        Rect diffBounds;
        int newFrameBytes = newFrame.getHeight() * newFrame.getRowBytes();
        // The first call, a change in byte size, or a change in width or height starts over and
        // reports the full frame as changed.
        if (this.buffers[0] == null || newFrameBytes != this.buffers[0].capacity() || !this.sameSize(newFrame)) {
            this.copyToBuffers(newFrame);
            return new Rect(0, 0, newFrame.getWidth(), newFrame.getHeight());
        } else {
            newFrame.copyPixelsToBuffer(this.buffers[this.bufferIndex]);
            this.buffers[this.bufferIndex].rewind();
            // Flipping the index makes the next frame overwrite the older snapshot; for example, 1
            // becomes 0.
            this.bufferIndex = 1 - this.bufferIndex;
            // Bytes per pixel come from the row stride; for example, rowBytes 400 with width 100
            // gives 4.
            int pixelBytes = newFrame.getRowBytes() / newFrame.getWidth();
            diffBounds = this.findChangedBounds(newFrame.getWidth(), newFrame.getHeight(), newFrame.getRowBytes(), pixelBytes);
            // The scan reads both buffers to their end, so both are rewound before the next copy
            // and scan, which must start at position 0.
            this.buffers[0].rewind();
            this.buffers[1].rewind();
            if (Task.enabled) {
                RenderFlags.debugEnabled = !debug;
            }

            return diffBounds;
        }
    }

    private Rect findChangedBounds(int sourceWidth, int sourceHeight, int rowBytes, int pixelBytes) {
        boolean debug = RenderFlags.debugEnabled;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;

        for (int i = 0; i < this.buffers[0].capacity(); i++) {
            if (this.buffers[0].get() != this.buffers[1].get()) {
                // Turns a byte offset into a pixel position. With rowBytes 400 and 4 bytes per
                // pixel, offset 1208 is row 3 (1208 / 400) and column 2 ((1208 % 400) / 4).
                int px = i % rowBytes / pixelBytes;
                minX = Math.min(px, minX);
                maxX = Math.max(px, maxX);
                int py = i / rowBytes;
                minY = Math.min(py, minY);
                maxY = Math.max(py, maxY);
            }

            if (debug) {
                break;
            }
        }

        // If no byte differed, minX stays at MAX_VALUE, above maxX of 0, so null is returned.
        if (minX <= maxX && minY <= maxY) {
            // The right and bottom edges are exclusive, hence the +1, and they are clamped to the
            // frame size.
            int bottom = Math.min(sourceHeight, maxY + 1);
            int right = Math.min(sourceWidth, maxX + 1);
            return new Rect(minX, minY, right, bottom);
        } else {
            return null;
        }
    }
}
