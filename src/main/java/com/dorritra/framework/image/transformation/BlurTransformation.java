package com.dorritra.framework.image.transformation;

import android.content.Context;

/**
 * Gaussian blur of the picture (glide-transformations' blur); radius 1..25, 0 meaning the strongest (25);
 * the picture is first scaled down by {@code sampling}.
 */
public class BlurTransformation extends jp.wasabeef.glide.transformations.BlurTransformation {
    private static final int MAX_RADIUS = 25;

    public BlurTransformation(Context context, int radius) {
        this(context, radius, 1);
    }

    public BlurTransformation(Context context, int radius, int sampling) {
        super(radius > 0 ? radius : MAX_RADIUS, sampling);
    }
}
