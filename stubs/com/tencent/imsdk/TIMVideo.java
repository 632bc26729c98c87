// Stand-in for Tencent IM SDK: the video of a video element; its url is the local file.
package com.tencent.imsdk;

public class TIMVideo {
    String path;
    private long duaration;
    private String type;

    public long getDuaration() { return duaration; }
    public void setDuaration(long duaration) { this.duaration = duaration; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public void getUrl(TIMValueCallBack<String> cb) {
        TIMManager.url(path, cb);
    }

    public void getVideo(String dest, TIMValueCallBack<?> progress, TIMCallBack cb) {
        TIMManager.copy(path, dest, cb);
    }
}
