/*
 * Downloads a url into a file on OkHttp's own thread and posts progress, success and failure to
 * the main thread through mainHandler. download marks the instance busy, and fail or the success
 * path clears the flag; downloading is volatile because it is set on the caller's thread and
 * cleared on OkHttp's. A failed or non-2xx download deletes the partly written file.
 */
package com.dorritra.framework.net;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with OkHttp, telling progress and result on the main thread.
 */
public class OkHttp {
    /**
     * One client shared by every instance, so all downloads use one connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean downloading;

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    public boolean isDownling() {
        return downloading;
    }

    /** Downloads {@code url} to {@code dir/fileName}. */
    public void download(String url, String dir, String fileName, OnDownloadListener listener) {
        downloading = true;
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                fail(listener, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                File file = new File(dir, fileName);
                // Creates the directory if missing; the file itself is opened, and truncated,
                // before the status is checked.
                file.getParentFile().mkdirs();
                try (ResponseBody body = response.body(); InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    // Thrown inside the try so the catch deletes the just-opened file and reports
                    // the failure; e.g. a 404 reaches onDownloadFailed as "HTTP 404".
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = -1;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: 500 of 2000 bytes gives 25, while an unknown length (-1) keeps
                        // it at 0; only a change of the whole percent is posted, so there are at
                        // most 101 progress posts.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress && listener != null) {
                            lastProgress = progress;
                            mainHandler.post(() -> listener.onDownloading(progress));
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    fail(listener, e);
                    return;
                }
                // Reached only after try-with-resources has closed the file, so the listener gets
                // a complete file.
                downloading = false;
                if (listener != null) mainHandler.post(() -> listener.onDownloadSuccess(file));
            }
        });
    }

    private void fail(OnDownloadListener listener, Exception e) {
        downloading = false;
        if (listener != null) mainHandler.post(() -> listener.onDownloadFailed(e));
    }
}
