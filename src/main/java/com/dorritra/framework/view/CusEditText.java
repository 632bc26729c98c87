/*
 * An EditText that reports each finished change to a listener together with the text as a String,
 * and offers two focus helpers that show or hide the soft keyboard through the input method
 * service.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText telling a listener each change, with focus helpers that show or hide the keyboard.
 */
public class CusEditText extends AppCompatEditText {

    public interface CusEditListener {
        void afterTextChanged(Editable editable, String text);
    }

    public CusEditText(Context context) {
        super(context);
    }

    public CusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call adds another watcher; earlier listeners keep being called as well.
     */
    public void setListener(final CusEditListener listener) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes both the live Editable and a String copy made after the change.
                listener.afterTextChanged(s, s.toString());
            }
        });
    }

    /** Focuses the field and shows the keyboard. */
    public void searchPoint() {
        // Focus in touch mode has to be allowed before requestFocus can succeed from code.
        setFocusableInTouchMode(true);
        requestFocus();
        // Puts the caret after the last character.
        setSelection(length());
        imm().showSoftInput(this, 0);
    }

    /** Drops the focus and hides the keyboard. */
    public void losePoint() {
        clearFocus();
        // Hiding goes by this view's window token, so the view must be attached to a window.
        imm().hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private InputMethodManager imm() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
