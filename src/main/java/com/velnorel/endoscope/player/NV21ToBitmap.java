package com.velnorel.endoscope.player;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns a camera preview frame in NV21 (a full-size Y plane followed by V and U bytes interleaved at
 * half resolution) into ARGB pixels of a bitmap, using the BT.601 video-range formulas.
 */
public class NV21ToBitmap {

    public NV21ToBitmap(Context context) {
    }

    /**
     * Fills out, which must be width x height, with the frame's colours. A local pixel array keeps
     * conversions on different threads apart.
     */
    public void nv21ToBitmap(byte[] nv21, int width, int height, Bitmap out) {
        int frameSize = width * height;
        int[] pixels = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Each V/U pair covers a 2x2 block of Y samples.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
                // Fixed point with 10 fractional bits: 1.164 * 1024 = 1192.
                int r = clamp(1192 * y + 1634 * v);
                int g = clamp(1192 * y - 833 * v - 400 * u);
                int b = clamp(1192 * y + 2066 * u);
                pixels[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value >> 10, 0), 255);
    }
}
