package com.dorritra.framework.utils;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Image file facts and saving (over blankj's ImageUtils).
 */
public final class ImageUtils {

    /** {width, height} as stored in the file, {-1, -1} when unreadable. */
    public static int[] getBitmapBounds(File file) {
        return com.blankj.utilcode.util.ImageUtils.getSize(file);
    }

    /** {width, height} as the picture shows, i.e. swapped for a 90/270 degree EXIF rotation. */
    public static int[] getImageOriginSize(String path) {
        int[] size = com.blankj.utilcode.util.ImageUtils.getSize(path);
        int degree = getRotateDegree(path);
        return degree == 90 || degree == 270 ? new int[]{size[1], size[0]} : size;
    }

    public static boolean isImage(String path) {
        return com.blankj.utilcode.util.ImageUtils.isImage(path);
    }

    public static boolean isImage(File file) {
        return com.blankj.utilcode.util.ImageUtils.isImage(file);
    }

    public static boolean isRotated(String path) {
        return getRotateDegree(path) != 0;
    }

    public static int getRotateDegree(String path) {
        return com.blankj.utilcode.util.ImageUtils.getRotateDegree(path);
    }

    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        return com.blankj.utilcode.util.ImageUtils.save(bitmap, path, format);
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        return com.blankj.utilcode.util.ImageUtils.bitmap2Bytes(bitmap, format, 100);
    }
}
