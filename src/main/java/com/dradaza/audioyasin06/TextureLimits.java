/*
 * Process-wide limits kept as plain mutable static fields, so one write changes them for every
 * reader.
 */
package com.dradaza.audioyasin06;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout on its first hardware
 * draw; 2048 until then, a size every GPU takes.
 */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
