/*
 * Builds the text an edit would produce and refuses the edit when that text would have more lines
 * than the limit.
 */
package com.dorritra.framework.view.input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses input that would make the text longer than a number of lines.
 */
public class MaxLinesInputFilter implements InputFilter {
    private final int maxLines;

    public MaxLinesInputFilter(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        // The -1 limit keeps trailing empty strings, so a final newline counts as a line: "a\n"
        // splits into two.
        int lines = result.split("\n", -1).length;
        return lines > maxLines ? "" : null;
    }
}
