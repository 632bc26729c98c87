/*
 * A text view whose setTxt shows null as empty text, so callers can pass a string that may be
 * missing.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that takes a nullable text.
 */
public class CusTextView extends AppCompatTextView {

    public CusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTxt(String text) {
        setText(text == null ? "" : text);
    }
}
