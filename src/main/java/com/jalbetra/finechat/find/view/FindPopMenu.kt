/*
 * A popup window that hosts a FindPopMenuView and animates it in and out by scaling and fading the
 * content view together over 200 ms. showAtLocation attaches the window first and then grows
 * menuView from scale and alpha 0 to 1. dismiss plays the reverse and calls exactDismiss only when
 * that animation ends. The scale pivot comes from menuView's setTriangle, so the menu grows from
 * and shrinks into its arrow.
 */
package com.jalbetra.finechat.find.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow
import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R

class FindPopMenu(context: Context) : PopupWindow(context) {
    val menuView = FindPopMenuView(context)

    /**
     * Set on the first dismiss call and never cleared in this class, so later dismiss calls return
     * without starting another animation.
     */
    private var dismissed = false

    init {
        // Leaves a 20dp margin on each side. For example, a 1080px screen at 3x density gives 1080
        // - 120 = 960px.
        width = ScreenUtil.getScreenWidth(context) - ScreenUtil.dp2px(40f)
        contentView = menuView
        isOutsideTouchable = true
        // Transparent, so only menuView's own layout is visible. With outside-touch and focus
        // enabled, outside taps and back close the window through the overridden dismiss.
        setBackgroundDrawable(ColorDrawable(context.getColorCompat(R.color.transparent)))
        isFocusable = true
    }

    override fun dismiss() {
        if (dismissed) return
        dismissed = true
        val scaleAnimatorX = ObjectAnimator.ofFloat(menuView, "scaleX", 1f, 0f)
        val scaleAnimatorY = ObjectAnimator.ofFloat(menuView, "scaleY", 1f, 0f)
        val scaleAnimatorAlpha = ObjectAnimator.ofFloat(menuView, "alpha", 1f, 0f)
        val animatorSet = AnimatorSet().apply {
            playTogether(scaleAnimatorX, scaleAnimatorY, scaleAnimatorAlpha)
            duration = 200
        }
        animatorSet.start()
        // The window itself is only dismissed once the shrink animation has finished
        animatorSet.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                exactDismiss()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })


    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)

        val scaleAnimatorX = ObjectAnimator.ofFloat(menuView, "scaleX", 0f, 1f)
        val scaleAnimatorY = ObjectAnimator.ofFloat(menuView, "scaleY", 0f, 1f)
        val scaleAnimatorAlpha = ObjectAnimator.ofFloat(menuView, "alpha", 0f, 1f)
        val animatorSet = AnimatorSet().apply {
            playTogether(scaleAnimatorX, scaleAnimatorY, scaleAnimatorAlpha)
            duration = 200
        }
        animatorSet.start()
    }

    private fun exactDismiss() {
        // Calls the PopupWindow implementation directly, bypassing the overridden dismiss so the
        // guard and animation are not run again.
        super.dismiss()
    }
}
