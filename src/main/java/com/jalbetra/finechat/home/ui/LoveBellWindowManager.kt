/*
 * Shows one dimmed floating card for a user over the current top activity and reports to the
 * server when that card is acknowledged. showWindow builds a LoveBellWindowView, keeps it in
 * windowView and adds it to the activity's WindowManager. dismissWindow removes it and clears the
 * field so another card can be shown. confirm sends the acknowledgement on its own and is called
 * by the view just before it dismisses.
 */
package com.jalbetra.finechat.home.ui

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.windowService
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.home.remote.MatchService
import com.jalbetra.finechat.mine.model.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object LoveBellWindowManager {

    private val matchService: MatchService by lazy {
        RetrofitService.createService(MatchService::class.java)
    }

    private var windowView: LoveBellWindowView? = null

    fun showWindow(user: User) {
        // Only one card exists at a time, so a call made while one is showing is ignored until
        // dismissWindow clears the field.
        if (windowView != null) return

        val activity = Utils.getTopActivityOrApp()
        (activity as? Activity) ?: return

        val view = LoveBellWindowView(activity, user)
        // The view is stored before addView so dismissWindow can find and remove it later.
        windowView = view
        val lp = WindowManager.LayoutParams()
        lp.apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            x = 0
            y = activity.getDimensionPixelSize(R.dimen.title_bar_height)
            // The card is the screen width less margin30, centred by gravity: a 1080 px screen
            // with a 60 px margin30 gives 1020 px.
            width = ScreenUtil.getScreenWidth(activity) - activity.getDimensionPixelSize(R.dimen.margin30)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            format = PixelFormat.RGBA_8888
            // Dims everything behind the card to half strength.
            flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            dimAmount = 0.5f
        }
        activity.windowService().addView(view, lp)
    }

    fun dismissWindow() {
        windowView?.let {
            val activity = it.context
            // The view's context is the activity it was created with, so it is removed through the
            // same WindowManager it was added to.
            activity.windowService().removeView(it)
            windowView = null
        }
    }

    fun confirm() {
        // The response is ignored, and errors get only BaseObserver's default handling.
        matchService.confirmLoveBell().compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(data: Any) {}
                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }
}
