/*
 * Draws a red circle over a target view by placing this view in a FrameLayout with it.
 * setTargetView attaches it, either next to the target in an existing FrameLayout or in a new
 * frame that replaces the target in its parent. The other setters store size, gravity and margins
 * in dp, and updateLayout turns them into FrameLayout params in pixels.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A red dot laid over a target view, at a gravity and margins (dp) of the target's frame.
 */
public class CusRedDotView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once at construction and used for every dp-to-px conversion.
     */
    private final float density;
    private int sizeDp = 8;
    private int gravity = Gravity.TOP | Gravity.END;
    /**
     * Margins in dp, in the order left, top, right, bottom.
     */
    private final int[] marginsDp = new int[4];

    public CusRedDotView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.RED);
    }

    /** Puts the dot over {@code target}, wrapping the target in a frame when its parent is none. */
    public void setTargetView(View target) {
        // The target must already have a parent; the cast expects a ViewGroup.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            // Added last, so it is drawn above the target and the other children.
            parent.addView(this);
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            // The target must leave its parent before it can join the frame.
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            // The target fills the frame, and the frame takes over the target's old params and
            // index, so the surrounding layout stays as it was.
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this);
            parent.addView(frame, index, params);
        }
        // By now this view has FrameLayout params, so the stored size, gravity and margins take
        // effect.
        updateLayout();
    }

    /** The dot's diameter in dp. */
    public void setBadgeView(int sizeDp) {
        this.sizeDp = sizeDp;
        updateLayout();
    }

    public void setRedHotViewGravity(int gravity) {
        this.gravity = gravity;
        updateLayout();
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        marginsDp[0] = left;
        marginsDp[1] = top;
        marginsDp[2] = right;
        marginsDp[3] = bottom;
        updateLayout();
    }

    private void updateLayout() {
        // Until attached inside a FrameLayout, the setters only store values; setTargetView
        // applies them later.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        // Truncated to int, e.g. 8 dp at density 2.5 gives 20 px.
        int size = (int) (sizeDp * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
        params.setMargins((int) (marginsDp[0] * density), (int) (marginsDp[1] * density),
                (int) (marginsDp[2] * density), (int) (marginsDp[3] * density));
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the smaller side, so it stays round even if width and height differ.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
