/*
 * Keeps a fragment's friend count and builds its title as prefix, space and count, so prefix "X"
 * with total 3 gives "X 3". Every count change goes through notifyTotalChange.
 */
package com.jalbetra.finechat.message.ui

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment

abstract class BaseFriendFragment : BaseFragment() {
    protected var total = 0
    protected abstract fun getTitlePrefix(): String
    fun getTitle(): String {
        return getTitlePrefix() + " " + total
    }

    protected fun notifyTotalInc() {
        notifyTotalChange(total + 1)
    }

    protected fun notifyTotalDec() {
        notifyTotalChange(total - 1)
    }

    /**
     * The total is stored before the event is posted, so a listener that calls getTitle reads the
     * new count.
     */
    protected fun notifyTotalChange(total: Int) {
        this.total = total
        LiveEventBus.get<Any>("EVENT_FIREND_CHANGE_TITLE")
            .post("EVENT_FIREND_CHANGE_TITLE")
    }
}
