/*
 * Handles the WeChat login result that WXEntryActivity observes. It always hides the progress bar,
 * then shows a dialog for an account marked as logged out, broadcasts the login-success event for
 * any other account, or toasts the error when there is no data. Every path except the dialog
 * finishes the activity at the end, including a null result or one with neither data nor error.
 */
package com.jalbetra.finechat.wxapi

import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongzue.dialog.v3.CustomDialog
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.Account

internal class LoginResultObserver(private val activity: WXEntryActivity) : Observer<LiveResult<Account>> {

    override fun onChanged(result: LiveResult<Account>?) {
        activity.hideProgressBar()
        result?.let {
            val data = it.data
            if (data != null) {
                when{
                    // 账号注销成功
                    data.isLogout -> {
                        CustomDialog.show(activity,R.layout.dialog_custom_logout_cancel, QuitDialogBinder())
                        // Returning here skips the finish call below, so the activity stays open
                        // behind the dialog until one of its buttons closes it.
                        return
                    }
                    else -> {
                        LogUtils.i("微信登录成功", data)
                        LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                    }
                }
            } else {
                it.error?.let {error ->
                   LogUtils.i("微信登录失败:$error")
                   activity.createToast(error.message)
                }
            }
        }

        activity.finish()
    }

    /**
     * Binds the two dialog buttons. btnOk only dismisses the dialog and finishes the activity.
     * btnCancel first calls isConfirmQuitOrLogout on the view model, then finishes and posts the
     * same login-success event that a normal login posts.
     */
    inner class QuitDialogBinder : CustomDialog.OnBindView {
        override fun onBind(dialog: CustomDialog, view: View) {
            val dismissView = view.findViewById<TextView>(R.id.btnOk)
            val confirmView = view.findViewById<TextView>(R.id.btnCancel)
            dismissView.setOnClickListener {
                dialog.doDismiss()
                activity.finish()
            }

            confirmView.setOnClickListener {
                activity.loginVM.isConfirmQuitOrLogout()
                dialog.doDismiss()
                activity.finish()
                LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
            }
        }
    }
}
