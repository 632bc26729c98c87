package com.dorritra.framework.player.cache;

import java.io.File;

/**
 * Cache directory helpers.
 */
public final class StorageUtils {

    /** Deletes every file in {@code dir}; false when one could not be deleted. */
    public static boolean deleteFiles(File dir) {
        File[] files = dir.listFiles();
        boolean deleted = true;
        if (files != null) {
            for (File file : files) deleted &= file.delete();
        }
        return deleted;
    }
}
