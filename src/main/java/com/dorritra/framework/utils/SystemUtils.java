/*
 * Gathers small Android helpers: hiding the keyboard, full-screen mode, time formatting, starting
 * APK installs, building ongoing notifications, reading a media file's bit rate, opening app
 * settings, checking a MIUI background-start app-op and briefly waking the screen. Each method
 * works on its own. Where no context is passed in, the application from Utils is used.
 */
package com.dorritra.framework.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;

import java.io.File;
import java.util.Locale;

/**
 * Keyboard, status bar, notification, install and system-permission helpers.
 */
public final class SystemUtils {
    public static final int REQUEST_CODE_IMAGE = 0x1001;
    /**
     * Every notification built here shares this one channel.
     */
    private static final String CHANNEL_ID = "system";
    /** MIUI's app-op "start activities from background". */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /** Whether an instance of the activity is alive in the app's stack. */
    public static boolean isLiveActivity(Class<? extends Activity> cls) {
        return ActivityUtils.isActivityExistsInStack(cls);
    }

    public static void hideKeyboard(Context context, View view) {
        // Does nothing for a null context or view.
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by the view's window token, so any view attached to the window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view, the decor view provides the window token.
        hideKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static int getStatusBarHeight(Context context) {
        return BarUtils.getStatusBarHeight();
    }

    /** Full screen (status bar hidden) on or off. */
    public static void setNoStatusBarFullMode(Activity activity, boolean fullScreen) {
        if (activity == null) return;
        if (fullScreen) {
            // Toggles only the FLAG_FULLSCREEN window flag; nothing else about the window changes.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String stringForTime(int timeMs) {
        // Negative input clamps to 0, giving "00:00"; sub-second remainders are dropped.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // E.g. 3,725,000 ms is 3725 s, which gives "1:02:05"; 65,000 ms has no hours and gives
        // "01:05". Minutes wrap at 60 only when hours are shown.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static void installApkFile(String path) {
        // A null path does nothing.
        if (path == null) return;
        Context context = Utils.getApp();
        // The file is exposed through a FileProvider URI with a read grant, so the installer can
        // open it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileUtils.getFileProviderUri(context, new File(path)), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationCompat.Builder notificationBuild(Context context, int smallIcon, String title, String text) {
        // Channels exist only from Android O on; creating a channel that already exists has no
        // effect, so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager(context).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getAppName(context), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon).setContentTitle(title).setContentText(text).setOngoing(true);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Bit rate of a media file in kbit/s, 0 when unknown. */
    public static int getBitRate(String path) {
        // The retriever must be released whatever happens, hence the finally block.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The metadata is in bit/s, e.g. "128000" gives 128; a missing value gives 0.
            return bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Errors during release are swallowed, so the result above is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Opens the app's settings page, where the user grants the special permissions. */
    public static void applyCommonPermission(Context context) {
        // Opens the same app details page as PermissionUtils.launchAppDetailsSettings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** MIUI: whether the app may open screens from the background. */
    public static boolean canBackgroundStart(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // Reaches checkOpNoThrow(int, int, String) by reflection because the op is a vendor
            // integer code, not a public string op.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            // Boxed MODE_ALLOWED is compared with the returned object, so a null or any other mode
            // gives false.
            return Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(mode);
        } catch (Exception e) {
            // Any reflection failure, e.g. on a system without this method, is read as allowed.
            return true;
        }
    }

    /** Turns the screen on for a few seconds, e.g. for an incoming call. */
    @SuppressWarnings("deprecation")
    public static void wakeUpAndUnlock() {
        PowerManager pm = (PowerManager) Utils.getApp().getSystemService(Context.POWER_SERVICE);
        // Acts only when the screen is off, so an already-on screen is left alone.
        if (!pm.isInteractive()) {
            pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "finechat:wakeup")
                    .acquire(10_000);
        }
    }
}
