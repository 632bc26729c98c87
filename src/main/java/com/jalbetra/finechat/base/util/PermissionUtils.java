/*
 * Requests runtime permissions by group and reports the outcome through one-shot callbacks. of()
 * expands each group into the permissions that are also declared in the manifest, and stores the
 * new object in a static instance. request() splits these into granted and pending. When nothing
 * is pending it reports at once; otherwise it starts PermissionActivity. That activity reads the
 * static instance, asks the system for the pending permissions, then sorts them into granted,
 * denied and permanently denied before the callbacks are invoked and cleared. Because the activity
 * always serves the most recently built instance, only one request can be in flight. Static
 * helpers check grants, read a package's requested permissions and send the user to the app
 * settings page.
 */
package com.jalbetra.finechat.base.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.blankj.utilcode.constant.PermissionConstants;
import com.dorritra.framework.utils.Utils;
import com.jalbetra.finechat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PermissionUtils {
    /**
     * Computed once when the class loads, from this app's own package; a permission the manifest
     * does not request is dropped from every request.
     */
    private static final List<String> manifestPermissions = getManifestPermissions();

    /**
     * MAnifest 申明的权限
     */
    public static List<String> getManifestPermissions() {
        return getPackagePermissions(Utils.getApp().getPackageName());
    }

    /**
     * Set by each constructor call and read by PermissionActivity, so building a new
     * PermissionUtils replaces the object the activity will serve.
     */
    private static PermissionUtils instance;
    /**
     * The LinkedHashSet drops duplicates when groups overlap and keeps the order in which the
     * groups were given to of().
     */
    private Set<String> allPermissions = new LinkedHashSet<>();
    private List<String> grantedPermissions;
    private List<String> pendingPermissions;
    /**
     * The denied lists are created only in startPermissionActivity, so they stay null on paths
     * that never start the activity.
     */
    private List<String> deniedPermissions;
    private List<String> permanentlyDeniedPermissions;
    private SimplePermissionCallback simpleCallback;
    private PermissionResultCallback resultCallback;
    private RationaleCallback rationaleCallback;
    private PreRequestListener preRequestCallback;


    /**
     * Arguments are group names, each expanded through PermissionConstants.
     */
    public static PermissionUtils of(String... permissions) {
        return new PermissionUtils(permissions);
    }

    /**
     * 构造函数
     * 构造时获取到所有需要申请的权限
     */
    private PermissionUtils(String... permissions) {
        for (String group : permissions) {
            // Keeps only the text after the last dot: "a.b.CAMERA" becomes "CAMERA". A name with
            // no dot gives lastIndexOf -1, so the whole string is used.
            for (String permission : PermissionConstants.getPermissions(group.substring(group.lastIndexOf('.') + 1))) {
                if (manifestPermissions.contains(permission)) {
                    this.allPermissions.add(permission);
                }
            }
        }
        instance = this;
    }

    /**
     * 设置回调
     */
    public PermissionUtils setCallback(PermissionResultCallback callback) {
        this.resultCallback = callback;
        return this;
    }

    /**
     * 方法开始
     */
    public void request() {
        // Fresh lists on every call, so a repeated request does not carry over results from the
        // previous one.
        this.grantedPermissions = new ArrayList<>();
        this.pendingPermissions = new ArrayList<>();
        // Below API 23 permissions are granted at install, so every collected permission is
        // reported as granted without any dialog.
        if (Build.VERSION.SDK_INT < 23) {
            this.grantedPermissions.addAll(this.allPermissions);
            this.notifyResult();
        } else {
            for (String permission : allPermissions) {
                if (isGranted(permission)) {
                    this.grantedPermissions.add(permission);
                } else {
                    this.pendingPermissions.add(permission);
                }
            }
            if (this.pendingPermissions.isEmpty()) {
                this.notifyResult();
            } else {
                // At least one permission still needs the user's answer, which is collected by the
                // transparent activity.
                this.startPermissionActivity();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startPermissionActivity() {
        // Created before the activity starts, because classifyResults appends to these lists.
        this.deniedPermissions = new ArrayList<>();
        this.permanentlyDeniedPermissions = new ArrayList<>();
        PermissionActivity.start(Utils.getApp());
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean handleRationale(Activity activity) {
        // Without a rationale callback this returns false, so the activity goes straight to the
        // system request.
        if (this.rationaleCallback == null) {
            return false;
        }
        boolean rationale = false;
        // Stops at the first pending permission for which the system suggests a rationale. At that
        // point every pending permission is classified and the callback is handed an action; the
        // caller then finishes the activity.
        for (String me : this.pendingPermissions) {
            if (activity.shouldShowRequestPermissionRationale(me)) {
                classifyResults(activity);
                rationaleCallback.onRationaleNeeded(new RationaleCallback.RationaleAction() {

                });
                rationale = true;
                break;
            }
        }
        // Cleared after one check whether or not it fired, so a rationale is offered at most once
        // per callback set.
        this.rationaleCallback = null;
        return rationale;
    }

    /**
     * A denied permission for which no rationale is suggested is also added to
     * permanentlyDeniedPermissions, so that list is always a subset of deniedPermissions. Granted
     * ones are appended to the permissions already found granted in request().
     */
    private void classifyResults(Activity activity) {
        for (String permission : this.pendingPermissions) {
            if (isGranted(permission)) {
                this.grantedPermissions.add(permission);
            } else {
                this.deniedPermissions.add(permission);
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    this.permanentlyDeniedPermissions.add(permission);
                }
            }
        }
    }

    private void notifyResult() {
        if (this.simpleCallback != null) {
            // Worked example: all = {CAMERA, RECORD_AUDIO}, CAMERA already granted, RECORD_AUDIO
            // granted in the dialog. Granted count 2 equals total 2, so the all-granted branch
            // runs. If nothing was denied and not all were granted, neither method fires.
            if (this.pendingPermissions.size() == 0 || this.allPermissions.size() == this.grantedPermissions.size()) {
                this.simpleCallback.onAllGranted();
            } else if (!this.deniedPermissions.isEmpty()) {
                this.simpleCallback.onSomeDenied();
            }
            // Cleared after reporting, so each callback receives at most one result.
            this.simpleCallback = null;
        }
        if (this.resultCallback != null) {
            if (this.pendingPermissions.size() == 0 || this.allPermissions.size() == this.grantedPermissions.size()) {
                this.resultCallback.onGranted(this.grantedPermissions);
            } else if (!this.deniedPermissions.isEmpty()) {
                // Both lists come from classifyResults; the first is the permanently denied subset
                // of the second.
                this.resultCallback.onDenied(this.permanentlyDeniedPermissions, this.deniedPermissions);
            }
            this.resultCallback = null;
        }
        // These are also dropped here, so a later request() must set them again.
        this.rationaleCallback = null;
        this.preRequestCallback = null;
    }

    /**
     * Runs once the system returns from the permission dialog; classification re-reads each
     * permission's current state.
     */
    private void onPermissionsResult(Activity activity) {
        this.classifyResults(activity);
        this.notifyResult();
    }

    /**
     * 获取指定包名的全部权限
     */
    public static List<String> getPackagePermissions(String packageName) {
        PackageManager packageManager = Utils.getApp().getPackageManager();
        PackageInfo packageInfo;
        List<String> permissions;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            permissions = Arrays.asList(packageInfo.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package name yields an empty list instead of an exception.
            permissions = Collections.emptyList();
        }
        return permissions;
    }

    /**
     * 判断输入的权限列表是否已经全部打开
     */
    public static boolean areAllGranted(String... permissions) {
        // Returns false at the first permission that is not granted; an empty argument list skips
        // the loop and returns true.
        boolean allGranted = false;
        String[] toCheck = permissions;
        int count = permissions.length;
        for (int index = 0; index < count; ++index) {
            String permission = toCheck[index];
            if (!isGranted(permission)) {
                return allGranted;
            }
        }
        allGranted = true;
        return allGranted;
    }

    /**
     * 判断指定权限是否被授权
     */
    private static boolean isGranted(String permission) {
        // Below API 23 every permission counts as granted.
        return Build.VERSION.SDK_INT < 23 //Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(Utils.getApp(), permission) == 0;
    }

    /**
     * 打开App设置, 让用户去设置开启权限
     */
    public static void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package URI makes the settings screen open on this app's own details page.
        intent.setData(Uri.parse("package:" + Utils.getApp().getPackageName()));
        Utils.getApp().startActivity(intent.addFlags(268435456));
    }


    /**
     * permissionNames is inserted into the permission_tip string. Cancel only closes the dialog
     * and the settings button opens the app settings. Because the dialog is not cancelable, the
     * user must choose one of the two buttons.
     */
    public static void showPermissionTip(String permissionNames, Context context) {
        (new AlertDialog.Builder(context)).setMessage(context.getString(R.string.permission_tip, new Object[]{permissionNames}))
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> {
                })
                .setPositiveButton(R.string.app_settings, (dialog, which) -> {
                    openAppSettings();
                }).setCancelable(false).show();
    }

    public interface PreRequestListener {
        void onBeforeRequest(@NonNull Activity activity);
    }

    public interface PermissionResultCallback {

        void onGranted(List<String> allGranted);

        void onDenied(List<String> permanentlyDenied, List<String> denied);
    }

    public interface SimplePermissionCallback {

        void onAllGranted();

        void onSomeDenied();
    }

    public interface RationaleCallback {
        void onRationaleNeeded(RationaleAction action);

        interface RationaleAction {

        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static class PermissionActivity extends Activity {

        public static void start(Context context) {
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.addFlags(268435456);
            context.startActivity(intent);
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            this.getWindow().addFlags(262160);
            // With no instance there is nothing to request, so it logs and closes; super.onCreate
            // is still called first, as Activity requires.
            if (PermissionUtils.instance == null) {
                super.onCreate(savedInstanceState);
                Log.e("PermissionUtils", "request permissions failed");
                this.finish();
            } else {
                // The pre-request hook gets this activity before super.onCreate and before any
                // rationale or system request.
                if (PermissionUtils.instance.preRequestCallback != null) {
                    PermissionUtils.instance.preRequestCallback.onBeforeRequest(this);
                }
                super.onCreate(savedInstanceState);
                // When a rationale was offered, results are already classified and no system
                // request is made.
                if (PermissionUtils.instance.handleRationale(this)) {
                    this.finish();
                } else if (PermissionUtils.instance.pendingPermissions != null) {
                    int size = PermissionUtils.instance.pendingPermissions.size();
                    if (size <= 0) {
                        this.finish();
                    } else {
                        // The request code is fixed at 1; the result handler does not inspect it.
                        this.requestPermissions(PermissionUtils.instance.pendingPermissions.toArray(new String[size]), 1);
                    }
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // permissions and grantResults are not read; the outcome comes from checking each
            // pending permission again.
            PermissionUtils.instance.onPermissionsResult(this);
            this.finish();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Any touch closes the activity immediately and consumes the event.
            this.finish();
            return true;
        }
    }

    public static abstract class PermissionDeniedDialogCallback implements PermissionResultCallback {
        /**
         * Several permissions share a label: both storage permissions map to one label, and both
         * location permissions map to another.
         */
        static final Map<String, String> permissionLabels = new HashMap<>();

        static {
            permissionLabels.put(Manifest.permission.CAMERA, "相机");
            permissionLabels.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储");
            permissionLabels.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储");
            permissionLabels.put(Manifest.permission.ACCESS_FINE_LOCATION, "定位");
            permissionLabels.put(Manifest.permission.ACCESS_COARSE_LOCATION, "定位");
            permissionLabels.put(Manifest.permission.RECORD_AUDIO, "录音");
        }

        private Context context;

        public PermissionDeniedDialogCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onDenied(List<String> permanentlyDenied, List<String> denied) {
            // The LinkedHashSet keeps first-seen order and removes repeats. Permanently denied
            // permissions are added first. Example: permanentlyDenied [CAMERA], denied
            // [WRITE_EXTERNAL_STORAGE, CAMERA] yields the camera label, then the storage label.
            LinkedHashSet<String> labels = new LinkedHashSet<>();
            if (permanentlyDenied != null) {
                Iterator<String> it = permanentlyDenied.iterator();

                while (it.hasNext()) {
                    String permission = it.next();
                    if (permissionLabels.containsKey(permission)) {
                        labels.add(permissionLabels.get(permission));
                    }
                }
            }

            if (denied != null) {
                Iterator<String> deniedIterator = denied.iterator();

                while (deniedIterator.hasNext()) {
                    String permission = deniedIterator.next();
                    if (permissionLabels.containsKey(permission)) {
                        labels.add(permissionLabels.get(permission));
                    }
                }
            }

            // Permissions without a label are skipped; if none have one, an empty string is shown
            // in the tip.
            PermissionUtils.showPermissionTip(TextUtils.join("、", labels), this.context);
        }
    }
}
