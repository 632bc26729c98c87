// Stand-in for Tencent IM SDK: the snapshot of a video element; its url is the local file.
package com.tencent.imsdk;

import java.util.UUID;

public class TIMSnapshot {
    String path;
    private final String uuid = UUID.randomUUID().toString();
    private long width, height;

    public long getWidth() { return width; }
    public void setWidth(long width) { this.width = width; }
    public long getHeight() { return height; }
    public void setHeight(long height) { this.height = height; }
    public String getUuid() { return uuid; }

    public void getUrl(TIMValueCallBack<String> cb) {
        TIMManager.url(path, cb);
    }

    public void getImage(String dest, TIMCallBack cb) {
        TIMManager.copy(path, dest, cb);
    }
}
