/*
 * Lists notifications that are stored as messages in the IM SDK's C2C conversation named "notify".
 * loadNotifications fetches up to 50 messages once. It turns each one into an ImExtNotify using
 * its custom element, the text of its text element and the message timestamp. The collected list
 * is reversed and given to the adapter, then the conversation is marked read and EVENT_CHAT_READ
 * is posted on LiveEventBus. A tap on a row opens a blog detail screen when the notification
 * carries a blog, otherwise a chat with its source user.
 */
package com.jalbetra.finechat.message.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.dorritra.framework.utils.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.jalbetra.finechat.message.adapter.NotifyAdapter
import com.jalbetra.finechat.message.model.ImExtNotify
import com.jalbetra.finechat.widget.ScrollOverListView
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack

class NotifyListActivity : BaseTitleBarActivity() {

    private lateinit var adapter: NotifyAdapter
    /**
     * Filled by loadNotifications and passed to the adapter after being reversed.
     */
    private val notifyList = ArrayList<ImExtNotify>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_list)
        initTitleBar().setTitle(R.string.app_notify)

        adapter = NotifyAdapter(this)
        findViewById<ScrollOverListView>(R.id.notifyLv).setFooterDividersEnabled(false)
        findViewById<ScrollOverListView>(R.id.notifyLv).setHeaderDividersEnabled(false)
        findViewById<ScrollOverListView>(R.id.notifyLv).setAdapter(adapter)

        loadNotifications()

        findViewById<ScrollOverListView>(R.id.notifyLv).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                openNotifyItem(position)
            }
        })
    }

    private fun loadNotifications() {
        val message = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "notify")

        // Results arrive asynchronously in this callback; the list and adapter are only touched
        // inside it.
        message.getMessage(50, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(timMessages: List<TIMMessage>?) {
                // An empty or null result returns early, which also skips ending the refresh
                // indicator, marking messages read and posting the read event.
                if (CollectionUtils.isEmpty(timMessages)) {
                    return
                }

                timMessages!!.forEach { message ->
                    var ext: ImExtNotify? = null
                    var msg: String? = null
                    // With zero elements the range 0..-1 is empty and the message adds nothing. If
                    // several text elements exist, the last one supplies the text.
                    for (i in (0..(message.elementCount - 1))) {
                        val element = message.getElement(i.toInt())
                        if (TIMElemType.Custom == element.getType()) {
                            // a custom element that fails to parse keeps the previously parsed one
                            ext = ImExtNotify.parse(element) ?: ext
                        } else if (element is TIMTextElem) {
                            msg = element.text
                        }
                    }
                    // Messages with no parsable custom element are dropped, and msg stays null
                    // when no text element exists.
                    if (ext != null) {
                        ext.message = msg
                        ext.sendTime = message.timestamp()
                        notifyList.add(ext)
                    }
                }

                findViewById<ScrollOverListView>(R.id.notifyLv).refreshComplete()
                // Display order is the reverse of the order the SDK returned; messages returned as
                // A, B, C show as C, B, A.
                notifyList.reverse()
                adapter.setList(notifyList)
                adapter.notifyDataSetChanged()
                // Messages are marked read only after a successful, non-empty load.
                message.setReadMessage(null, null)
                LiveEventBus.get<Any>("EVENT_CHAT_READ").post("EVENT_CHAT_READ")
            }

            // On failure the list stays empty and the refresh indicator is not completed.
            override fun onError(i: Int, s: String?) {
                LogUtils.e("----------get msg failed")
            }
        })
    }

    /**
     * 打开通知对应的博客详情或会话
     */
    private fun openNotifyItem(position: Int) {
        try {
            // Header rows are subtracted to get the adapter index.
            val pos = position - findViewById<ScrollOverListView>(R.id.notifyLv).getHeaderViewsCount()
            if (pos < adapter.count) {
                // The cast relies on every adapter item being an ImExtNotify, as loadNotifications
                // supplies.
                val blog = (adapter.list[pos] as ImExtNotify).blog
                if (blog != null) {
                    val bundle= Bundle()
                    val blog_id = blog.blogId
                    bundle.putLong("EXTRA_BLOG_ID", blog_id)
                    CommonFragmentActivity.startActivity(this@NotifyListActivity,  "详情", BlogDetailFragment::class.java, bundle)
                } else {
                    // Without a blog, the source user converted with toUser becomes the chat
                    // partner; when neither a blog nor a user is present, the tap does nothing.
                    val user = (adapter.list[pos] as ImExtNotify).srcUser
                    if (user != null) {
                        val intent = Intent(this, ChatDetailActivity::class.java)
                        intent.putExtra(ChatDetailActivity.EXTRA_AUTHOR, user.toUser())
                        startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during the lookup is printed and the tap is ignored.
            e.printStackTrace()
        }
    }
}
