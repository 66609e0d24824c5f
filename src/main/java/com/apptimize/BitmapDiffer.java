/*
 * Finds the rectangle of pixels that changed between successive bitmaps, using two byte buffers
 * that take turns holding the newest frame. diff copies each frame into the buffer chosen by
 * currentIndex, flips the index, then compares the two buffers byte by byte. A new size resets
 * both buffers and reports the whole image as changed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer {
    private static final String tag = BitmapDiffer.class.getSimpleName();

    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer the next frame overwrites. storeFrame sets it to 1, so the first diff
     * compares against the frame stored in buffer 0, and each later frame overwrites the older
     * buffer.
     */
    private int currentIndex = 1;

    private Rect lastBounds = new Rect();

    private void storeFrame(Bitmap image) {
        final int size = image.getHeight() * image.getRowBytes();
        buffers[0] = ByteBuffer.allocate(size);
        buffers[1] = ByteBuffer.allocate(size);
        image.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();

        currentIndex = 1;
        lastBounds = new Rect(0, 0, image.getWidth(), image.getHeight());
    }

    private boolean sameSize(Bitmap image) {
        final Rect bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        return bounds.width() == lastBounds.width() && bounds.height() == lastBounds.height();
    }

    public Rect diff(Bitmap image) {
        final int capacity = image.getHeight() * image.getRowBytes();
        // On the first call, or when the byte count or size changes, both buffers are reallocated
        // and the whole image counts as changed.
        if (buffers[0] == null || capacity != buffers[0].capacity() || !sameSize(image)) {
            storeFrame(image);
            return new Rect(0, 0, image.getWidth(), image.getHeight());
        }

        image.copyPixelsToBuffer(buffers[currentIndex]);
        buffers[currentIndex].rewind();
        currentIndex = 1 - currentIndex;

        final int pixelSize = image.getRowBytes() / image.getWidth();

        final Rect area = changedBounds(image.getWidth(), image.getHeight(), image.getRowBytes(), pixelSize);

        buffers[0].rewind();
        buffers[1].rewind();
        return area;
    }

    private Rect changedBounds(int imageWidth, int imageHeight, int rowBytes, int pixelSize) {
        int changedTop = Integer.MAX_VALUE, changedLeft = changedTop;
        int changedBottom = 0, changedRight = 0;

        for (int i = 0; i < buffers[0].capacity(); ++i) {
            byte a = buffers[0].get();
            byte b = buffers[1].get();

            if (a != b) {
                // Example with rowBytes 400 and a 4-byte pixel (width 100): byte 850 lies in row
                // 850/400 = 2 and column (850 % 400)/4 = 12.
                int index = i % rowBytes / pixelSize;
                changedLeft = Math.min(index, changedLeft);
                changedRight = Math.max(index, changedRight);

                index = i / rowBytes;
                changedTop = Math.min(index, changedTop);
                changedBottom = Math.max(index, changedBottom);
            }
        }

        if (changedLeft <= changedRight && changedTop <= changedBottom) {
            // Right and bottom become exclusive by adding one, clamped to the image; a change only
            // at column 12, row 2 gives Rect(12, 2, 13, 3).
            changedBottom = Math.min(imageHeight, changedBottom + 1);
            changedRight = Math.min(imageWidth, changedRight + 1);
            return new Rect(changedLeft, changedTop, changedRight, changedBottom);
        }

        // No byte differed, so the frames are identical and null is returned.
        return null;
    }
}
