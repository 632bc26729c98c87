package com.dorritra.framework.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable tinting.
 */
public final class DrawableUtils {

    /** A copy of the drawable drawn in one colour. */
    public static Drawable drawableToColor(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
