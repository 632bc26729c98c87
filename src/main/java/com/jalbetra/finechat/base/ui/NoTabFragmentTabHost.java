/*
 * Tab host in which one configured tag acts as a button instead of a page. Selecting that tag
 * returns to the last real tab and reports the click to a listener. Any other tag switches pages
 * normally and is remembered as the last real tab.
 */
package com.jalbetra.finechat.base.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 指定的 tag 不切换页面，只回调点击事件，并停留在上一个页面
 */

public class NoTabFragmentTabHost extends BaseTabHost {

    /**
     * Holds the most recent tag that went through the normal path; it stays null until such a tag
     * has been selected.
     */
    private String lastRealTabTag;

    private NoTabClickListener noTabClickListener;
    private String noTabTag;

    public void setOnNoTabClickListener(NoTabClickListener noTabClickListener) {
        this.noTabClickListener = noTabClickListener;
    }

    public NoTabFragmentTabHost(Context context) {
        super(context);
    }

    public NoTabFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTabChanged(String tabId) {
        //检测当前的tag是否为不处理的页面
        if (tabId.equals(noTabTag)) {
            setCurrentTabByTag(lastRealTabTag);
            if (noTabClickListener != null) {
                noTabClickListener.onNoTabClick(tabId);
            }
            return;
        }
        super.onTabChanged(tabId);
        // Recorded only after the superclass has handled the switch, so the click-only tag is
        // never stored here.
        lastRealTabTag = tabId;
    }

    public void setNoTabChangedTag(String tag) {
        this.noTabTag = tag;
    }

    public interface NoTabClickListener {
        void onNoTabClick(String tabid);
    }
}
