/*
 * Resolves and creates the app's working directories under its external files dir, falling back to
 * internal storage when that dir is unavailable, and names files inside them. Each directory
 * getter creates its folder on every call and returns a path ending in a separator, so callers can
 * append a file name directly. init calls three of them so those folders exist early. The video,
 * audio and temp caches live under the internal cache dir instead. Size, copy, delete and
 * existence checks go to the library.
 */
package com.dorritra.framework.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;

/**
 * The app's directories (under its external files dir) and file helpers (over blankj's FileUtils).
 */
public final class FileUtils {

    public enum FileType {
        /**
         * The string is the subdirectory that getTempFile uses under the cache dir.
         */
        IMG("image");

        private final String dir;

        FileType(String dir) {
            this.dir = dir;
        }
    }

    /** Creates the app's directories. */
    public static void init() {
        getAudioDir();
        getImAudioDir();
        getOSSBreakPoint();
    }

    private static File root() {
        Context app = Utils.getApp();
        File dir = app.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used then.
        return dir != null ? dir : app.getFilesDir();
    }

    private static String dir(File parent, String name) {
        File dir = new File(parent, name);
        // The result of mkdirs is not checked, so the path is returned whether or not the folder
        // now exists.
        dir.mkdirs();
        // The trailing separator lets callers build file paths by plain string concatenation.
        return dir.getAbsolutePath() + File.separator;
    }

    /** Directory {@code sub} of the app's files, ending with a separator. */
    public static String getPath(String sub) {
        return dir(root(), sub);
    }

    public static String getAudioDir() {
        return getPath("audio");
    }

    public static String getImAudioDir() {
        return getPath("im_audio");
    }

    public static String getOSSBreakPoint() {
        return getPath("oss_record");
    }

    public static File getVideoCacheDir(Context context) {
        return new File(dir(context.getCacheDir(), "video-cache"));
    }

    public static File getAudioCacheDir(Context context) {
        return new File(dir(context.getCacheDir(), "audio-cache"));
    }

    /** A file of that name among the downloaded files. */
    public static File getFile(String name) {
        return new File(getPath("download"), name);
    }

    public static File getTempFile(FileType type, String ext) {
        // The name is the current time in ms with ext appended as given, so ext must include its
        // own dot, for example ".jpg".
        return new File(dir(Utils.getApp().getCacheDir(), type.dir), System.currentTimeMillis() + ext);
    }

    public static String generateImageFilePath(String url) {
        return generateImageFilePath(dir(Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""), url);
    }

    /** A picture file in {@code dir}, named after the url. */
    public static String generateImageFilePath(String dir, String url) {
        new File(dir).mkdirs();
        // The hex hash of the url keeps the name short and free of url characters, and the
        // timestamp means saving the same url twice makes two files.
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    public static boolean copyFile(File src, File dest) {
        return com.blankj.utilcode.util.FileUtils.copy(src, dest);
    }

    public static long getFileLength(File file) {
        return com.blankj.utilcode.util.FileUtils.getLength(file);
    }

    /** Size in bytes. */
    public static long getFileSizeNoUnit(File file) {
        return getFileLength(file);
    }

    /** Size of a directory with its unit, e.g. "1.234MB". */
    public static String getDirSize(String path) {
        return com.blankj.utilcode.util.FileUtils.getSize(path);
    }

    public static boolean deleteAllInDir(String path) {
        return com.blankj.utilcode.util.FileUtils.deleteAllInDir(path);
    }

    public static boolean isFile(String path) {
        return com.blankj.utilcode.util.FileUtils.isFile(path);
    }

    public static boolean isFileExists(String path) {
        return com.blankj.utilcode.util.FileUtils.isFileExists(path);
    }

    public static boolean isFileExists(File file) {
        // Unlike the String overload, this checks the file directly and treats null as absent.
        return file != null && file.exists();
    }

    public static String getFilePathFromURI(Context context, Uri uri) {
        File file = UriUtils.uri2File(uri);
        // Null when the library cannot map the uri to a file.
        return file == null ? null : file.getAbsolutePath();
    }

    /** A content uri of the app's FileProvider ("package.fileprovider"). */
    public static Uri getFileProviderUri(Context context, File file) {
        // The authority must match a provider declared in the manifest, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
