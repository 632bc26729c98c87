package com.dorritra.framework.image;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.dorritra.framework.utils.FileUtils;
import com.dorritra.framework.utils.Utils;

import java.io.File;

/**
 * Size and clearing of Glide's caches.
 */
public final class GlideCatchUtil {
    private static final GlideCatchUtil INSTANCE = new GlideCatchUtil();

    public static GlideCatchUtil getInstance() {
        return INSTANCE;
    }

    private File diskCacheDir() {
        return new File(Utils.getApp().getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
    }

    /** Size of the disk cache with its unit, e.g. "1.234MB". */
    public String getCacheSize() {
        return FileUtils.getDirSize(diskCacheDir().getAbsolutePath());
    }

    /** Clears the disk cache (on a worker thread when called on the main one). */
    public boolean clearCacheDiskSelf() {
        Runnable clear = () -> Glide.get(Utils.getApp()).clearDiskCache();
        if (Looper.myLooper() == Looper.getMainLooper()) new Thread(clear).start();
        else clear.run();
        return true;
    }

    /** Clears the memory cache; call on the main thread. */
    public void clearCacheMemory() {
        Glide.get(Utils.getApp()).clearMemory();
    }
}
