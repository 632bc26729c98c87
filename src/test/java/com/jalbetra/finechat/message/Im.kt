package com.jalbetra.finechat.message

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.Account
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog

/** Test moves of the message area: users, the other side's messages, the chat screen, dialogs. */
internal object Im {
    fun text(s: String) = TIMMessage().apply { addElement(TIMTextElem().apply { text = s }) }

    /** [from] sends [msg] to [to] through the IM server. */
    fun send(from: Account, to: Account, msg: TIMMessage): TIMMessage =
        msg.also { TIMManager.getInstance().sendMessageFrom(from.uid, to.uid, it) }

    /** The chat with [peer], opened as the app opens it (ChatDetailActivity.startActivity's intent). */
    fun chat(app: App, peer: Account): ChatDetailActivity =
        Backend.launch(Intent(app, ChatDetailActivity::class.java).putExtra(ChatDetailActivity.EXTRA_AUTHOR, peer.user)) as ChatDetailActivity

    /** A toast with [s] was shown (plain or CusToast's toast_style view). */
    fun toasted(s: String): Boolean = ShadowToast.showedToast(s) ||
        shadowOf(RuntimeEnvironment.getApplication()).shownToasts.any { it.view?.findViewById<TextView>(R.id.toast_tv)?.text?.contains(s) == true }

    /** The view showing exactly [text] under [root]. */
    fun view(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { view(root.getChildAt(it), text) }
        else -> null
    }

    fun <T : View> find(root: View, cls: Class<T>): T? = when {
        cls.isInstance(root) -> cls.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), cls) }
        else -> null
    }

    /** The list row (child of a RecyclerView) that [v] sits in. */
    fun row(v: View): View = if (v.parent is androidx.recyclerview.widget.RecyclerView) v else row(v.parent as View)

    /** The ancestor of [v] with [id] (the row a text sits in). */
    fun parent(v: View, id: Int): View = if (v.id == id) v else parent(v.parent as View, id)

    /** A tap apart from the last one: Utils.isFastClick drops taps within 500 ms, and a test's clock runs only while it idles. */
    fun tap(v: View) {
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        v.performClick()
    }

    fun dialog(): DialogView = ShadowDialog.getLatestDialog() as DialogView

    /** Taps [label] in the latest list dialog. */
    fun pick(label: String) {
        val list = dialog().findViewById<ListView>(R.id.dialogList)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** Fills the latest dialog's edit box (if given) and confirms it. */
    fun confirm(edit: String? = null) {
        val d = dialog()
        edit?.let { d.findViewById<TextView>(R.id.dialogEdit).text = it }
        d.findViewById<View>(R.id.dialogRight).performClick()
    }
}
