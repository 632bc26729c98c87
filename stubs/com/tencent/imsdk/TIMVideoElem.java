// Stand-in for Tencent IM SDK: video element (a video and its snapshot, both local files).
package com.tencent.imsdk;

/**
 * getVideoInfo and getSnapshotInfo copy the stored local paths into the returned video and
 * snapshot objects.
 */
public class TIMVideoElem extends TIMElem {
    private TIMVideo video;
    private TIMSnapshot snapshot;
    private String videoPath, snapshotPath;

    public TIMVideoElem() {
        super(TIMElemType.Video);
    }

    public TIMVideo getVideo() { return video; }
    public void setVideo(TIMVideo video) { this.video = video; }
    public TIMSnapshot getSnapshot() { return snapshot; }
    public void setSnapshot(TIMSnapshot snapshot) { this.snapshot = snapshot; }
    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
    public String getSnapshotPath() { return snapshotPath; }
    public void setSnapshotPath(String snapshotPath) { this.snapshotPath = snapshotPath; }

    public TIMVideo getVideoInfo() {
        if (video != null) video.path = videoPath;
        return video;
    }

    public TIMSnapshot getSnapshotInfo() {
        if (snapshot != null) snapshot.path = snapshotPath;
        return snapshot;
    }
}
