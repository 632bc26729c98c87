/*
 * Lays out tab titles from an adapter in a horizontal row inside a scroll view, with an indicator
 * view stacked over the row in the same frame. build recreates all titles and the indicator from
 * the adapter, and runs again on each adapter change. Pager scroll offsets go to the indicator.
 * Selections recolour the titles, reset the indicator and scroll the chosen title toward the
 * middle. Titles and indicator are cast to View, so the adapter must return Views.
 */
package com.dorritra.framework.view.tablayout;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorritra.framework.view.tablayout.apdater.CommonNavigatorAdapter;
import com.dorritra.framework.view.tablayout.interfaces.IPagerIndicator;
import com.dorritra.framework.view.tablayout.interfaces.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling row of tab titles with an indicator over it; in adjust mode the titles share the width.
 */
public class CommonNavigator extends HorizontalScrollView {
    private final LinearLayout titleContainer;
    private final FrameLayout indicatorContainer;
    private final List<View> titleViews = new ArrayList<>();
    private final Paint dividerPaint = new Paint();
    private CommonNavigatorAdapter adapter;
    private IPagerIndicator indicator;
    private boolean adjustMode;
    private boolean showBottomDivider;
    private int selected;

    public CommonNavigator(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the row to at least the scroll view's width, which adjust mode
        // needs for its weights to share.
        setFillViewport(true);
        FrameLayout content = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        indicatorContainer = new FrameLayout(context);
        content.addView(titleContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(indicatorContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dividerPaint.setColor(Color.parseColor("#EEEEEE"));
        // The bottom divider is drawn in onDraw, which a ViewGroup skips unless this flag is
        // cleared.
        setWillNotDraw(false);
    }

    public boolean isAdjustMode() {
        return adjustMode;
    }

    /**
     * Only build reads this, so a change shows after the next setAdapter or data change.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    public void setShowBottomDivider(boolean showBottomDivider) {
        this.showBottomDivider = showBottomDivider;
        invalidate();
    }

    public CommonNavigatorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        // Each call registers another observer on the given adapter, and every registered observer
        // rebuilds this navigator on notifyDataSetChanged.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                build();
            }
        });
        build();
    }

    private void build() {
        // Everything is rebuilt from scratch, so each change makes new title views and a new
        // indicator.
        titleContainer.removeAllViews();
        indicatorContainer.removeAllViews();
        titleViews.clear();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View title = (View) adapter.getTitleView(getContext(), i);
            LinearLayout.LayoutParams lp = adjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleContainer.addView(title, lp);
            titleViews.add(title);
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            indicatorContainer.addView((View) indicator);
            indicator.onPositionDataProvide(titleViews);
        }
        // Keeps the previous selection but clamps it to the last tab: selected 5 with 3 tabs
        // becomes 2, and with no tabs it becomes 0.
        onPageSelected(Math.min(selected, Math.max(count - 1, 0)));
    }

    public void onPageScrolled(int position, float positionOffset) {
        if (indicator != null) indicator.onPageScrolled(position, positionOffset);
    }

    public void onPageSelected(int position) {
        selected = position;
        for (int i = 0; i < titleViews.size(); i++) {
            IPagerTitleView title = (IPagerTitleView) titleViews.get(i);
            if (i == position) title.onSelected(i, titleViews.size());
            else title.onDeselected(i, titleViews.size());
        }
        // Puts the indicator at rest on the selected tab with no scroll offset.
        if (indicator != null) indicator.onPageScrolled(position, 0f);
        if (position < titleViews.size()) {
            View title = titleViews.get(position);
            // Scrolls so the title sits centred. With view width 400, title left 500 and title
            // width 100, it scrolls to 350.
            smoothScrollTo(title.getLeft() - (getWidth() - title.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBottomDivider) {
            // Drawn from scrollX so the 1 px line stays along the visible part while the row
            // scrolls.
            canvas.drawRect(getScrollX(), getHeight() - 1, getScrollX() + getWidth(), getHeight(), dividerPaint);
        }
    }
}
