// Stand-in for Tencent IM SDK: image element; its image list points at the local file, which both sides of an in-process chat can read.
package com.tencent.imsdk;

import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class TIMImageElem extends TIMElem {
    private String path;
    private int level = 1;

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    public List<TIMImage> getImageList() {
        List<TIMImage> list = new ArrayList<>();
        if (path == null) return list;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        for (TIMImageType t : TIMImageType.values()) list.add(new TIMImage(t, path, o.outWidth, o.outHeight));
        return list;
    }
}
