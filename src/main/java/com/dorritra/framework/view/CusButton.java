/*
 * Builds a centred text button whose background is made from two colour resources. Each setter
 * stores an id and rebuilds a state list of 4 dp rounded rectangles, with one for pressed and one
 * for every other state.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * A text button with a rounded background in a normal and a pressed colour (colour resources).
 */
public class CusButton extends AppCompatTextView {
    /**
     * Colour resource ids, not colour values; 0 means not set.
     */
    private int normalColor;
    private int pressedColor;

    public CusButton(Context context) {
        this(context, null);
    }

    public CusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Centring is set here; the other constructor delegates to this one, so every instance is
        // centred.
        setGravity(Gravity.CENTER);
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(@ColorRes int normalColor) {
        this.normalColor = normalColor;
        updateBackground();
    }

    public int getPressedColor() {
        return pressedColor;
    }

    public void setPressedColor(@ColorRes int pressedColor) {
        this.pressedColor = pressedColor;
        updateBackground();
    }

    private GradientDrawable shape(@ColorRes int color) {
        GradientDrawable drawable = new GradientDrawable();
        // 4 dp in pixels, e.g. 12 px at density 3.
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        drawable.setColor(ContextCompat.getColor(getContext(), color));
        return drawable;
    }

    private void updateBackground() {
        // No background is built until a normal colour is set, so setting only the pressed colour
        // changes nothing yet.
        if (normalColor == 0) {
            return;
        }
        StateListDrawable background = new StateListDrawable();
        // Without a pressed colour, the pressed state reuses the normal colour, giving no visible
        // press feedback.
        background.addState(new int[]{android.R.attr.state_pressed}, shape(pressedColor != 0 ? pressedColor : normalColor));
        // The empty state set matches every state, so it must be added after the pressed entry;
        // the drawable uses the first entry that matches.
        background.addState(new int[0], shape(normalColor));
        setBackground(background);
    }
}
