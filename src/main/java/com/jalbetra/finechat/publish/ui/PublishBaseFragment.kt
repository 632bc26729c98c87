/*
 * Defines the publish contract that PublishActivity drives and the result callback it implements.
 */
package com.jalbetra.finechat.publish.ui

import com.dorritra.framework.base.BaseFragment

abstract class PublishBaseFragment : BaseFragment() {
    abstract fun publish()
    abstract fun publishWorks()

    interface OnPublishListener {
        fun onResult(type: String, isEnable: Boolean)
    }

}
