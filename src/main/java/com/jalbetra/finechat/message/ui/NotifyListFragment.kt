/*
 * Shows a paged list of notifications for the signed-in account, loading the first page when the
 * fragment is created and later pages through the list's load-more callback, keyed by the id of
 * the last item already shown. Results arrive through the notifyCenter LiveData, which fills or
 * extends the adapter. Each non-empty page posts a chat-read event on LiveEventBus and asks for
 * the blacklist, whose result sets status 1 on rows from listed users. Tapping a row opens a blog
 * detail, a chat with the sender or a topic channel, and the adapter builds each row from the
 * sender, text, time, avatar and first blog image.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.message.model.Notifies
import com.jalbetra.finechat.message.vm.BlacklistVM
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

class NotifyListFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    private val friendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }
    private val blacklistVM by lazy {
        ViewModelProviders.of(this).get(BlacklistVM::class.java)
    }
    private val adapter: QuickAdapter<Notifies> by lazy { createAdapter() }
    /**
     * Paging cursor: holds the id of the last notification in the newest page and is sent by
     * onLoadMore. The first request passes null instead, so the starting 0 is never sent.
     */
    private var prev: Long? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first page uses a null cursor and refresh set to true, and the observer reads
        // friendListVM.isRefresh to decide between replacing and appending.
        friendListVM.getNotifyCenter(FCAccount.mInstance.uid!!, null, true)
        friendListVM.notifyCenter.observe(this, Observer { result ->
            hideProgressBar()
            cancelRefresh()
            if (result?.data != null) {
                if (result.data.notifies.isNotNullAndEmpty()) {
                    // A page shorter than 10 ends paging, so 7 items turn load-more off while
                    // exactly 10 keep it on, and the next request may then come back empty, which
                    // the else branch below handles.
                    if (result.data.notifies!!.size < 10) {
                        requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).setHasMore(false)
                    }
                    if (friendListVM.isRefresh) {
                        adapter.data = result.data.notifies
                    } else {
                        adapter.addDataEnd(result.data.notifies)
                    }
                    // Advance the cursor to the last row just received, so the next onLoadMore
                    // asks for what follows it.
                    prev = result.data.notifies!!.last().id
                    LiveEventBus.get<Any>("EVENT_CHAT_READ").post("EVENT_CHAT_READ")
                    // The blacklist is fetched again after every page so that newly added rows get
                    // marked as well.
                    blacklistVM.getBlacklist()
                } else {
                    requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).setHasMore(false)
                }

                // The empty-state tips appear only when the result carried data and the adapter
                // still holds no rows. A result with null data leaves the tips unchanged.
                if (adapter.data == null || adapter.data!!.size == 0) {
                    setVisibleCommTips(true)
                }
            }
        })
        // Mark notifications from blacklisted users
        blacklistVM.blacklistResult.observe(this, Observer {
            // Compares every blacklisted uid with every loaded row and sets status 1 on matches.
            // Rows are only ever marked here and never cleared.
            if (it?.data != null && it.data.isNotEmpty() && adapter.data != null && adapter.data.size > 0) {
                for (blackListItem in it.data) {
                    for (model in adapter.data) {
                        if (blackListItem.uid == model.uid) {
                            model.status = 1
                        }
                    }
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_notify_list, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).setOnItemClickListener(object :
            ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, view: View, position: Int, id: Long) {
                // Precedence runs blog first, then the sender chat, then a recommended topic. A
                // row that matches none of these does nothing on tap.
                val model = adapter.getItem(position) as Notifies?
                if (model?.blog != null) {
                    val bundle = Bundle()
                    // The blog id comes from bid, not from the blog object, and is asserted
                    // non-null.
                    bundle.putLong("EXTRA_BLOG_ID", model.bid!!)
                    bundle.putParcelable("EXTRA_BLOG", model.blog!!)
                    CommonFragmentActivity.startActivity(mActivity, "详情", BlogDetailFragment::class.java, bundle)
                } else if (model?.srcUser != null) {
                    ChatDetailActivity.startActivity(mActivity, model.srcUser)
                } else if (model?.type == "topic.recommend" && model?.topic != null) {
                    CommonFragmentActivity.Launcher(mActivity)
                        .setString("title", model.topic!!.name)
                        .setLong("item", model.topic!!.id)
                        .setFragmentCls(ChannelClassificationFragment::class.java)
                        .launch()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The layout manager, load-more listener and adapter are attached here. This is the first
        // point where the lazily created adapter may be built, unless the observer reached it
        // earlier.
        requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.notifyRecycleView).adapter = adapter
    }

    private fun createAdapter(): QuickAdapter<Notifies> {
        return object : QuickAdapter<Notifies>(R.layout.list_item_notify) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Notifies?) {
                super.bindView(holder, position, model)

                val userName: String
                // The display name prefers the remark over the name and falls back to an empty
                // string when both are empty or there is no sender.
                userName = if (model?.srcUser != null) {
                    if (!TextUtils.isEmpty(model.srcUser.remark)) {
                        model.srcUser.remark!!
                    } else if (!TextUtils.isEmpty(model.srcUser.name)) {
                        model.srcUser.name!!
                    } else {
                        ""
                    }
                } else {
                    ""
                }

                val title = holder?.getTextView(R.id.tv_msg_title)
                // The title line is shown only when both title and text are non-empty. Otherwise
                // the title, if any, is moved into the content line below.
                if (model?.title?.notEmpty() == true && model.text?.notEmpty() == true) {
                    title?.text = model.title
                    title?.visibility = View.VISIBLE
                } else {
                    title?.visibility = View.GONE
                }

                val contentView = holder?.getTextView(R.id.tv_msg_text)

                // The content shows the text, or the title when the text is empty, so the title
                // never appears twice.
                if (model?.text?.notEmpty() == true) {
                    Utils.setTitle(activity, contentView, userName, model.text)
                } else {
                    Utils.setTitle(activity, contentView, userName, model?.title)
                }

                if (model?.createAt != null) {
                    // When createAt is null, the time view is not touched.
                    val time = model.createAt!!.toLong()
                    holder!!.getTextView(R.id.tv_msg_time).text = DateUtils.getAfterTimeStr(time)
                }

                val join = holder?.getTextView(R.id.btn_join)

                // The join button uses the same condition as the topic branch of the click
                // handler.
                if (model?.type == "topic.recommend" && model?.topic != null) {
                    join?.visibility = View.VISIBLE
                } else {
                    join?.visibility = View.GONE
                }
                val imageView = holder?.getImageView(R.id.iv_blog_img)
                val card: CardView? = holder?.get<View>(R.id.iv_blog_img_card) as CardView?
                val avatar = holder?.getImageView(R.id.iv_msg_avatar)

                // For a row without a sender, the click listener is cleared so that a recycled
                // view cannot open a previous row's user.
                if (model?.srcUser != null) {
                    ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliAvatarSm(model.srcUser.img), avatar)
                    avatar?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            UserCenterActivity.startActivity(holder!!.itemView.context, model.srcUser, model.srcUser.userType)
                        }
                    })
                } else {
                    avatar?.setImageResource(R.mipmap.ic_message_notice)
                    avatar?.setOnClickListener(null)
                }

                val imgs = model?.blog?.imgs
                // The image card is shown only when the blog has at least one image.
                card?.visibility = if (imgs.isNotNullAndEmpty()) View.VISIBLE else View.GONE
                if (imgs.isNotNullAndEmpty()) {
                    // Only the first image is shown, at a width of 65 dp, loaded as a thumbnail at
                    // size 120.
                    val url = imgs!![0].url
                    imageView?.layoutParams?.width = ScreenUtil.dip2px(if (holder?.itemView != null) holder.itemView!!.context else null, 65f)
                    ImageLoadUtil.loadImage(ImageLoadUtil.thumbAliOssUrl(url, 120), imageView)
                }
            }
        }
    }

    override fun onLoadMore() {
        // Requests the page after prev with refresh set to false, so the observer appends it to
        // the list instead of replacing the list.
        friendListVM.getNotifyCenter(FCAccount.mInstance.uid!!, prev, false)
    }
}
