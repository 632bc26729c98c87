/*
 * Draws a rounded bar at its bottom whose ends are blended between the current title and the next
 * by the pager's scroll fraction. The navigator hands over its title views. Each onPageScrolled
 * stores position and fraction and redraws. In wrap mode, a TextView title's bar spans its
 * measured text centred in the view; otherwise the bar spans the whole title.
 */
package com.dorritra.framework.view.tablayout.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.dorritra.framework.view.tablayout.interfaces.IPagerIndicator;

import java.util.List;

/**
 * A line under the current tab that slides along with the pager; as wide as the tab (mode 0) or as
 * its text (mode 1).
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    private List<View> titleViews;
    private int mode;
    private float lineHeight;
    private float roundRadius;
    private float yOffset;
    private int position;
    private float positionOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    /** The line's colour (the first one given). */
    public void setColors(Integer... colors) {
        // Only the first colour is used, and an empty call keeps the current colour.
        if (colors.length > 0) paint.setColor(colors[0]);
    }

    @Override
    public void onPositionDataProvide(List<View> titleViews) {
        this.titleViews = titleViews;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    private float left(View view) {
        if (mode == MODE_WRAP_CONTENT && view instanceof TextView) {
            TextView text = (TextView) view;
            // The text width is measured with the title's paint and centred. Left 100, width 120
            // and text 80 give 120.
            return view.getLeft() + (view.getWidth() - text.getPaint().measureText(text.getText().toString())) / 2;
        }
        return view.getLeft();
    }

    private float right(View view) {
        // Mirrors left around the view's centre. For a view spanning 100 to 220 with left 120,
        // this gives 200.
        return view.getLeft() + view.getRight() - left(view);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before title views arrive or when the position is past the last title.
        if (titleViews == null || position >= titleViews.size()) return;
        View current = titleViews.get(position);
        // On the last tab, next is the same view, so the line stays put whatever the offset.
        View next = titleViews.get(Math.min(position + 1, titleViews.size() - 1));
        // A linear blend: at fraction 0.5, moving from a line starting at 0 to one starting at 200
        // gives 100.
        float l = left(current) + (left(next) - left(current)) * positionOffset;
        float r = right(current) + (right(next) - right(current)) * positionOffset;
        float bottom = getHeight() - yOffset;
        line.set(l, bottom - lineHeight, r, bottom);
        canvas.drawRoundRect(line, roundRadius, roundRadius, paint);
    }
}
