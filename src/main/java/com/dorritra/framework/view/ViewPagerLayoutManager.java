/*
 * Combines a LinearLayoutManager with a PagerSnapHelper, attached when the RecyclerView attaches,
 * so flings settle on one item. Scroll calls record the last delta in drift, and child detach
 * events report the released page along with that direction. Each idle scroll state reports the
 * snapped page to the listener.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays a RecyclerView out one page per item, snapping to whole pages and telling which page is shown.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnViewPagerListener listener;
    /**
     * The last scroll delta. A positive value moves toward later items, and the 0 held before any
     * scroll counts as forward.
     */
    private int drift;
    private final RecyclerView.OnChildAttachStateChangeListener childListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View child) {
            // Fires when a child attaches while it is the only child, as when the first page is
            // laid out.
            if (listener != null && getChildCount() == 1) listener.onInitComplete();
        }

        @Override
        public void onChildViewDetachedFromWindow(View child) {
            // isNext is true when the last scroll moved toward later items, i.e. the detached page
            // was left behind going forward.
            if (listener != null) listener.onPageRelease(drift >= 0, getPosition(child));
        }
    };

    public interface OnViewPagerListener {
        void onInitComplete();

        void onPageSelected(int position, boolean isBottom);

        void onPageRelease(boolean isNext, int position);
    }

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        this.listener = listener;
    }

    /** Adapter position of the page snapped to, or -1. */
    public int findSnapPosition() {
        View view = snapHelper.findSnapView(this);
        return view == null ? -1 : getPosition(view);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        snapHelper.attachToRecyclerView(view);
        view.addOnChildAttachStateChangeListener(childListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(childListener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
            int position = findSnapPosition();
            // isBottom marks the last item, e.g. position 9 of 10. A -1 from having no snap view
            // is skipped.
            if (position >= 0) listener.onPageSelected(position, position == getItemCount() - 1);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Stored before scrolling, so a page detached during this scroll sees its direction.
        drift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
