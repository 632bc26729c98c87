/*
 * Builds a runtime-permission request, asks the user and reports the outcome. The constructor,
 * reached through permission(...), expands permission groups, keeps only names the app's manifest
 * declares, and stores them in order without repeats; callback(...) stores at most one callback of
 * each kind. request(...) splits the set into granted and pending, registers a one-shot launcher
 * on the activity's result registry for the pending ones, and passes both lists to finish. finish
 * calls onGranted when nothing was denied and onDenied otherwise. The static helpers turn denied
 * permissions into labels and show a dialog that leads to the app's settings page.
 */
package com.dorritra.framework.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.constant.PermissionConstants;
import com.dorritra.framework.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permissions: permission(...).callback(...).request(context). Groups ("android.permission-group.X")
 * expand to their permissions; permissions the manifest does not declare are left out. The request goes
 * through the activity's result registry.
 */
public final class PermissionUtils {
    /**
     * Marks a name as a group; the text after it is the key given to PermissionConstants, e.g.
     * "android.permission-group.CAMERA" looks up "CAMERA".
     */
    private static final String GROUP_PREFIX = "android.permission-group.";
    /**
     * Shared by all instances, so each request gets its own registry key ("permission#1",
     * "permission#2", ...) and overlapping requests on one activity do not share a key.
     */
    private static final AtomicInteger REQUEST_SEQ = new AtomicInteger();
    /**
     * Labels for the denial message; several permissions share one label, and a permission missing
     * here gets no label.
     */
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        LABELS.put(Manifest.permission.CAMERA, "相机");
        LABELS.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储");
        LABELS.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储");
        LABELS.put(Manifest.permission.ACCESS_FINE_LOCATION, "定位");
        LABELS.put(Manifest.permission.ACCESS_COARSE_LOCATION, "定位");
        LABELS.put(Manifest.permission.RECORD_AUDIO, "麦克风");
        LABELS.put(Manifest.permission.READ_PHONE_STATE, "电话");
    }

    /**
     * Keeps the given order; a permission that two names or groups both yield is stored once.
     */
    private final Set<String> permissions = new LinkedHashSet<>();
    /**
     * Either, both or neither callback may be set; finish calls the full one before the simple
     * one.
     */
    private FullCallback fullCallback;
    private SimpleCallback simpleCallback;

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Calls onGranted when all are granted; on a denial shows the tip that leads to the settings.
     */
    public static abstract class AutoTipCallback implements FullCallback {
        private final Context context;

        public AutoTipCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
            // Both lists go to labels(), which drops repeats, so a permission in both lists, or
            // two permissions sharing a label, appear once.
            showPermissionDialog(labels(permissionsDeniedForever, permissionsDenied), context);
        }
    }

    /**
     * The manifest is read once per request object; a name that is not declared, and is not a
     * group that expands to declared permissions, is dropped without notice.
     */
    private PermissionUtils(String... names) {
        List<String> declared = declaredPermissions();
        for (String name : names) {
            // Group names expand through blankj's PermissionConstants; any other name stands for
            // itself.
            String[] expanded = name.startsWith(GROUP_PREFIX)
                    ? PermissionConstants.getPermissions(name.substring(GROUP_PREFIX.length())) : new String[]{name};
            for (String permission : expanded) {
                // If every name is dropped, the set is empty and request reports onGranted with an
                // empty list without asking the user.
                if (declared.contains(permission)) permissions.add(permission);
            }
        }
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(FullCallback callback) {
        this.fullCallback = callback;
        return this;
    }

    public PermissionUtils callback(SimpleCallback callback) {
        this.simpleCallback = callback;
        return this;
    }

    /**
     * Checked against the application context; true for an empty argument list, false at the first
     * missing permission.
     */
    public static boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(Utils.getApp(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions not yet granted, through the activity of {@code context} (or the top one). */
    public void request(Context context) {
        // Permissions already granted skip the system dialog and go straight into the list passed
        // to onGranted.
        final List<String> granted = new ArrayList<>();
        final List<String> pending = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(permission) ? granted : pending).add(permission);
        }
        final ComponentActivity activity = findActivity(context);
        // With no activity nothing can be launched, so finish reports every pending permission as
        // denied and, with no activity to check a rationale against, as denied forever.
        if (pending.isEmpty() || activity == null) {
            finish(activity, granted, pending);
            return;
        }
        // One-element holder, so the result lambda, created before register returns, can reach the
        // launcher it belongs to.
        final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
        // A key registered straight on the registry is not tied to a lifecycle owner, so it has to
        // be unregistered by hand, as the callback does.
        launcher.add(activity.getActivityResultRegistry().register("permission#" + REQUEST_SEQ.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Unregistered first, so the key and callback do not stay in the registry
                    // after this single result.
                    launcher.get(0).unregister();
                    // A pending permission whose result entry is missing or false counts as
                    // denied; Boolean.TRUE.equals handles the missing case.
                    List<String> denied = new ArrayList<>();
                    for (String permission : pending) {
                        (Boolean.TRUE.equals(result.get(permission)) ? granted : denied).add(permission);
                    }
                    finish(activity, granted, denied);
                }));
        // Asks only for the pending permissions, in the set's order.
        launcher.get(0).launch(pending.toArray(new String[0]));
    }

    private void finish(Activity activity, List<String> granted, List<String> denied) {
        if (denied.isEmpty()) {
            if (fullCallback != null) fullCallback.onGranted(granted);
            if (simpleCallback != null) simpleCallback.onGranted();
            return;
        }
        List<String> deniedForever = new ArrayList<>();
        for (String permission : denied) {
            // A denial for which the platform would show no rationale counts as forever, e.g.
            // after "don't ask again"; deniedForever is therefore always a subset of denied.
            if (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                deniedForever.add(permission);
            }
        }
        // denied holds every refused permission, including those denied forever.
        if (fullCallback != null) fullCallback.onDenied(deniedForever, denied);
        if (simpleCallback != null) simpleCallback.onDenied();
    }

    private static ComponentActivity findActivity(Context context) {
        // A null context falls back to the top activity, or to the application when there is no
        // activity.
        Context ctx = context != null ? context : Utils.getTopActivityOrApp();
        // Walks the wrapper chain, so a wrapped context inside an activity still finds that
        // activity; the loop stops at the first context that is not a wrapper.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof ComponentActivity) return (ComponentActivity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        // Used when the chain holds no activity, e.g. the application context; the result is null
        // when there is no top activity either.
        Context top = Utils.getTopActivityOrApp();
        return top instanceof ComponentActivity ? (ComponentActivity) top : null;
    }

    private static List<String> declaredPermissions() {
        try {
            PackageInfo info = Utils.getApp().getPackageManager()
                    .getPackageInfo(Utils.getApp().getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none; the empty list then
            // makes the constructor drop every name.
            return info.requestedPermissions == null ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Labels come out without repeats, in first-seen order, joined by the ideographic comma; if no
     * denied permission has a label, the result is an empty string.
     */
    private static String labels(List<String> deniedForever, List<String> denied) {
        Set<String> labels = new LinkedHashSet<>();
        for (List<String> list : Arrays.asList(deniedForever, denied)) {
            // A null list is skipped, so callers may pass null for either argument.
            if (list == null) continue;
            for (String permission : list) {
                if (LABELS.containsKey(permission)) labels.add(LABELS.get(permission));
            }
        }
        return String.join("、", labels);
    }

    /** The message telling which permissions are missing. */
    public static String getPermissionTip(Context context, List<String> deniedForever, List<String> denied) {
        // Formats permission_tip with the joined labels as its argument.
        return context.getString(R.string.permission_tip, labels(deniedForever, denied));
    }

    public static void launchAppDetailsSettings() {
        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
    }

    /** Tells that the {@code name} permission is missing and offers the app's settings. */
    public static void showPermissionDialog(String name, Context context) {
        // Not cancelable, so only the buttons close it: cancel just dismisses it, and settings
        // opens the app's details page.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.permission_tip, name))
                .setNegativeButton(R.string.app_cancel, null)
                .setPositiveButton(R.string.app_settings, (dialog, which) -> launchAppDetailsSettings())
                .setCancelable(false)
                .show();
    }
}
