package com.jalbetra.finechat.find

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.App
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.youzan.titan.TitanAdapter

/** The visible TextView under this view showing exactly [text] (with view id [id] when given), or null. */
internal fun View.find(text: String, id: Int = View.NO_ID): TextView? {
    if (visibility != View.VISIBLE) return null
    if (this is TextView && this.text.toString() == text && (id == View.NO_ID || this.id == id)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text, id)?.let { return it }
    return null
}

internal fun Activity.find(text: String, id: Int = View.NO_ID): TextView? = window.decorView.find(text, id)

/** The list row holding this view. */
internal fun View.row(): View = if (parent is RecyclerView) this else (parent as View).row()

/** What a Titan list shows. */
internal fun items(list: View): List<Any?> = ((list as RecyclerView).adapter as TitanAdapter<*>).data.orEmpty()

/** The fragment of type [T] the screen shows, or null. */
internal inline fun <reified T> Activity.fragment(): T? =
    (this as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is T } as T?

/** The intent CommonFragmentActivity.Launcher builds for [cls] with [extras]. */
internal fun fca(app: App, cls: Class<*>, extras: Bundle = Bundle()): Intent =
    Intent(app, CommonFragmentActivity::class.java).putExtras(extras).putExtra(CommonFragmentActivity.EXTRA_FRAGMENT_CLS, cls)

/** The intent StartFragmentActivity.startActivity builds for [cls] with [extras]. */
internal fun sfa(app: App, cls: Class<*>, extras: Bundle = Bundle()): Intent =
    Intent(app, StartFragmentActivity::class.java).putExtras(extras).putExtra("EXTRA_FRAGMENT_CLS", cls)
