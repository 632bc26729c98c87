/*
 * Builds short toasts and hands each one to show. On the main thread show runs the toast at once;
 * on any other thread it posts the toast to the main looper, so worker threads can toast too. view
 * inflates a custom layout and centres it, txt uses the application context, and centerToast
 * centres a standard toast.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.dorritra.framework.utils.Utils;

/**
 * Short toasts: plain, centred, or in a custom layout; shown on the main thread from any thread.
 */
public final class CusToast {

    /** Shows {@code text} in {@code textId} of the toast layout {@code layout}. */
    @SuppressWarnings("deprecation")
    public static void view(Context context, @LayoutRes int layout, @IdRes int textId, String text) {
        // A null context falls back to the context returned by Utils.getApp.
        Context ctx = context != null ? context : Utils.getApp();
        show(() -> {
            View view = LayoutInflater.from(ctx).inflate(layout, null);
            ((TextView) view.findViewById(textId)).setText(text);
            // The toast is built with the application context, while inflation uses ctx, so the
            // caller's theme applies to the layout.
            Toast toast = new Toast(ctx.getApplicationContext());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    public static void txt(String text) {
        show(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }

    public static void txt(@StringRes int text) {
        txt(Utils.getApp().getString(text));
    }

    public static void centerToast(Context context, @StringRes int text) {
        Context ctx = context != null ? context.getApplicationContext() : Utils.getApp();
        show(() -> {
            Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    private static void show(Runnable toast) {
        // Comparing this thread's looper with the main looper decides between running now and
        // posting.
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run();
        else new Handler(Looper.getMainLooper()).post(toast);
    }
}
