/*
 * Glide bitmap transformation that center-crops the picture to the requested size and then rounds
 * its corners with the given pixel radius. equals, hashCode and updateDiskCacheKey all depend on
 * ID, radius and type, so Glide's memory and disk caches keep results for different radii apart.
 */
package com.dorritra.framework.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops the picture to the view and rounds its corners (radius in px).
 */
public class GlideRoundTransform extends BitmapTransformation {
    private static final String ID = "com.dorritra.framework.image.GlideRoundTransform";

    public enum CornerType {
        ALL
    }

    private final int radius;
    private final CornerType type;

    public GlideRoundTransform(int radius, CornerType type) {
        this.radius = radius;
        this.type = type;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping first means the radius applies to the output bitmap; e.g. radius 20 with a
        // 200x100 output rounds the corners of the 200x100 crop, not of the source.
        return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius && ((GlideRoundTransform) o).type == type;
    }

    @Override
    public int hashCode() {
        // With radius 8 and ALL (ordinal 0) this adds 248 to ID's hash; equal transforms give
        // equal hashes, as Glide's memory cache keys need.
        return ID.hashCode() + radius * 31 + type.ordinal();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // For radius 8 the bytes hashed are ID followed by "8ALL".
        messageDigest.update((ID + radius + type).getBytes(StandardCharsets.UTF_8));
    }
}
