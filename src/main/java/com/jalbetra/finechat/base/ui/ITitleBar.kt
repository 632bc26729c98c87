/*
 * Lets a hosted fragment finish setting up the activity's title bar.
 */
package com.jalbetra.finechat.base.ui

import com.jalbetra.finechat.widget.BaseTitleBar

interface ITitleBar {

    fun onTitleBarInited(titleBar: BaseTitleBar)

}
