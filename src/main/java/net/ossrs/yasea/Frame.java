package net.ossrs.yasea;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A bitmap as the planar YUV 4:2:0 frame (Y, then U, then V; BT.601 video range) that the
 * publisher encodes. The encoder needs even sides, so an odd last row or column is dropped.
 */
public class Frame {

    private final int width;
    private final int height;
    private final int outputWidth;
    private final int outputHeight;
    private final byte[] bytes;

    public Frame(Context context, Bitmap bitmap) {
        // No bitmap (the screen was not captured) gives an empty frame, which the encoder refuses.
        width = bitmap == null ? 0 : bitmap.getWidth();
        height = bitmap == null ? 0 : bitmap.getHeight();
        outputWidth = width & ~1;
        outputHeight = height & ~1;
        int[] argb = new int[outputWidth * outputHeight];
        if (bitmap != null) bitmap.getPixels(argb, 0, outputWidth, 0, 0, outputWidth, outputHeight);

        int chromaWidth = outputWidth / 2;
        int lumaSize = outputWidth * outputHeight;
        int chromaSize = lumaSize / 4;
        bytes = new byte[lumaSize + 2 * chromaSize];
        for (int y = 0; y < outputHeight; y++) {
            for (int x = 0; x < outputWidth; x++) {
                int c = argb[y * outputWidth + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                bytes[y * outputWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = (y / 2) * chromaWidth + x / 2;
                    bytes[lumaSize + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    bytes[lumaSize + chromaSize + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }
}
