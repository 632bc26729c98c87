package com.dorritra.framework.view.tablayout.interfaces;

/**
 * A tab title (a View) told when its page is selected or left.
 */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
