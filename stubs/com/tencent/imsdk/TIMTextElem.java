// Stand-in for Tencent IM SDK: text element.
package com.tencent.imsdk;

public class TIMTextElem extends TIMElem {
    private String text;

    public TIMTextElem() {
        super(TIMElemType.Text);
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
