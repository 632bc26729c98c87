// Stand-in for the com.imageloader GlideLoader wrapper: hands image loading on to Glide.
package com.imageloader.core.glide;

import android.widget.ImageView;
import com.bumptech.glide.Glide;
import java.io.File;

public final class GlideLoader {
    /** An http(s) image url asked at sizePx square from the image host (OSS resize); other paths unchanged. */
    public static String toHandleHttpUrl(String url, int sizePx) {
        if (url == null || !url.startsWith("http") || sizePx <= 0) return url;
        return url + (url.contains("?") ? "&" : "?") + "x-oss-process=image/resize,m_fill,w_" + sizePx + ",h_" + sizePx;
    }

    public static void display(String url, ImageView view) {
        Glide.with(view).load(url).into(view);
    }

    public static void displayPath(String path, ImageView view, int placeholder) {
        Glide.with(view).load(path == null ? null : new File(path)).placeholder(placeholder).into(view);
    }
}
