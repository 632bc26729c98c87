/*
 * Checks and requests the permission to draw over other apps. hasPermission asks the system, and
 * showPermissionDialog explains the need and sends the user on from its single button.
 * requestPermission opens the system overlay settings page for this package.
 */
package com.jalbetra.finechat.rtc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.DialogView

/**
 * 悬浮窗权限申请管理器
 *
 */
object FloatWindowPermissionHelper {

    //关于权限的回调中的返回码。与onActivityResult中的参数requestCode。其中onActivityResult：activity中的回调函数
    private val OVERLAY_PERMISSION_REQ_CODE = 4369;

    /**
     * 检查悬浮权限
     * @param activity context
     * @return 是否有权限
     */
    fun hasPermission(activity: Activity): Boolean {
        // Overlay permission is a runtime setting from API 23 (M), so earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(activity)
        }
        return true;
    }

    /**
     * 显示悬浮权限提示对话框，确认后跳转到权限设置
     * @param activity
     * @param text 对话框内容
     */

    fun showPermissionDialog(activity: Activity,text:String) {

        DialogView.create(activity)
            .setTitles("浮窗权限未获取")
            .setContent(text)
            .setOnlySure("去开启")
            .setListener(object : DialogView.DialogOnClickListener {
                override fun onDialogClick(ok: Boolean, message: String?) {
                    // Runs on any click of the single button, whatever ok is.
                    SystemUtils.applyCommonPermission(activity)
                }
            })
            .show();
    }
    fun requestPermission(context:Activity) {
        // Does nothing below API 23 or when permission is already granted, so repeated calls open
        // nothing once it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            try {
                val myAppSettings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                // The outcome comes back to this activity's onActivityResult with the overlay
                // request code.
                context.startActivityForResult(myAppSettings, OVERLAY_PERMISSION_REQ_CODE)
            } catch (e: Exception) {
                // If the settings page fails to start, the error is only printed and no result
                // comes back.
                e.printStackTrace();
            }
        }
    }
}
