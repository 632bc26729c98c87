/*
 * A BaseFragment subclass that adds no members or behaviour of its own.
 */
package com.jalbetra.finechat.main.ui

import com.dorritra.framework.base.BaseFragment

class EmptyFragment: BaseFragment() {
}
