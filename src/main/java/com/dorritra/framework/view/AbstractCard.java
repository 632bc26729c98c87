/*
 * Base for list-row views: a LinearLayout that keeps its creating context and leaves binding each
 * item to subclasses through setCardContent.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row view of an AbsCardAdapter that shows one item.
 */
public abstract class AbstractCard<T> extends LinearLayout {
    /**
     * The context the card was created with, kept for subclasses.
     */
    protected Context mContext;

    public AbstractCard(Context context) {
        super(context);
        mContext = context;
    }

    public AbstractCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AbstractCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Called for each row to fill this card with the item at position; parent is the list being
     * filled.
     */
    public abstract void setCardContent(T item, int position, ViewGroup parent);
}
