// Stand-in for Pangle's download status controller (never produced: the stand-in has no ads).
package com.bytedance.sdk.openadsdk;

public interface DownloadStatusController {
    void changeDownloadStatus();
    void cancelDownload();
}
