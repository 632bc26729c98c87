/*
 * Holds the Application through blankj's Utils and adds small helpers on top: the top activity,
 * clipboard text, a Chinese-text check, bold-name titles and a double-tap guard. init must run
 * before any getter here, since getApp and the helpers built on it depend on it. The click guard
 * keeps its last-accepted time in one static field shared by all callers.
 */
package com.dorritra.framework.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ClipboardUtils;

import java.util.Collection;

/**
 * Application holder, top activity, clipboard and double-tap guard (over blankj's utils).
 */
public final class Utils {
    /**
     * Minimum gap in ms between two accepted clicks.
     */
    private static final long MIN_CLICK_DELAY_TIME = 500;
    /**
     * Starts at -500, so the first click always passes: now - (-500) is at least 500 even right
     * after boot.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public interface OnAppStatusChangedListener {
        void onForeground();

        void onBackground();
    }

    public static void init(Application app) {
        com.blankj.utilcode.util.Utils.init(app);
    }

    public static Application getApp() {
        return com.blankj.utilcode.util.Utils.getApp();
    }

    /**
     * @return true when the click may be handled, false for a repeat within 500 ms of the last one
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected click leaves lastClickTime alone, so the window counts from the last accepted
        // click. E.g. taps at 1000, 1300 and 1600 ms give true, false, true.
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) return false;
        lastClickTime = now;
        return true;
    }

    public static Context getTopActivityOrApp() {
        Activity top = ActivityUtils.getTopActivity();
        // Falls back to the application when no activity is on top.
        return top != null ? top : getApp();
    }

    public static boolean isActivityInstanceExist(Class<? extends Activity> cls) {
        return ActivityUtils.isActivityExistsInStack(cls);
    }

    public static String getClipboardText() {
        CharSequence text = ClipboardUtils.getText();
        // A null clipboard gives "".
        return text == null ? "" : text.toString();
    }

    public static void clearClipboardText() {
        // Clears by copying an empty string, not by removing the clip.
        ClipboardUtils.copyText("");
    }

    public static void copy2Clipboard(String text) {
        ClipboardUtils.copyText(text);
    }

    public static boolean isChinese(String text) {
        // True only if every character lies in U+4E00 to U+9FA5, e.g. "张三" is true while "张3" and
        // "" are false.
        return text != null && !text.isEmpty() && text.matches("[\\u4e00-\\u9fa5]+");
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Shows "name：text" with the name in bold.
     */
    public static void setTitle(Context context, TextView view, String name, String text) {
        if (view == null) return;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Without a name, only the text is shown and nothing is bold.
        if (name != null && !name.isEmpty()) {
            builder.append(name).append("：");
            // The span covers the name and the full-width colon; being exclusive at both ends, it
            // does not spread to the text appended after it.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text != null) builder.append(text);
        view.setText(builder);
    }
}
