// Stand-in for Tencent IM SDK: custom (bytes) element.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data;

    public TIMCustomElem() {
        super(TIMElemType.Custom);
    }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
