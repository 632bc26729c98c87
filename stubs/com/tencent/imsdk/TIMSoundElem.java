// Stand-in for Tencent IM SDK: voice element; "downloading" copies the local recording.
package com.tencent.imsdk;

public class TIMSoundElem extends TIMElem {
    private String path;
    private long duration;

    public TIMSoundElem() {
        super(TIMElemType.Sound);
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public void getSoundToFile(String dest, TIMValueCallBack<?> progress, TIMCallBack cb) {
        TIMManager.copy(path, dest, cb);
    }
}
