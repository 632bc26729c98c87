/*
 * Runs the message tab: a header with a notification entry, a channel entry, a network banner and
 * a horizontal strip of friends with unread posts, above a list of IM conversations. onCreate
 * registers LiveData and LiveEventBus observers and fires the first requests. Results come back
 * through those observers, or through the "IM_MESSAGE_LIST" event, which rereads lists held by the
 * shared IMConversationManager. onCreateView must attach the lazily inflated header to
 * messageAdapter before onViewCreated wires clicks and scrolling, and the network listener
 * registered there is removed in onDestroyView. A full-screen popup of FriendsUnreadView reports
 * drag distance and closing back through onMove and onClose.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.text.TextUtils
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.copy
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.extension.setPaddingLeft
import com.dorritra.framework.extension.setPaddingRight
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.DrawableUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusButton
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.find.fragment.FindFragment
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.manager.IMConversationManager
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.Notifies
import com.jalbetra.finechat.message.model.UserFriendNotify
import com.jalbetra.finechat.message.ui.view.ImConverSationHeaderView
import com.jalbetra.finechat.message.ui.view.NetworkNoticeView
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.message.vm.FriendUnreadListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.ext.message.TIMMessageLocator
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.zchu.rxcache.stategy.CacheStrategy
import kotlin.math.absoluteValue

/**
 * Acts as listener for revoked IM messages, for network status changes and for the unread-friends
 * popup view.
 */
class MessageFragment : BaseFragment(), TIMMessageRevokedListener,
    NetworkUtils.OnNetworkStatusChangedListener,
    FriendsUnreadView.OnViewChangeListener {
    /**
     * Both view models are scoped to this fragment and created on first use, which happens in
     * onCreate.
     */
    private val friendListVM: FriendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }
    private val friendUnreadListVM: FriendUnreadListVM by lazy { ViewModelProviders.of(this).get(FriendUnreadListVM::class.java) }
    private val converMessage by lazy { ArrayList<TIMMessage>() }
    /**
     * Shared conversation manager; its lists are read directly whenever the list event or a header
     * update needs them.
     */
    private val imConversationManager: IMConversationManager by lazy { TIMControl.mConversationMgr }
    /**
     * Adapter for the horizontal friends strip, filled page by page by the notify observer,
     * replaced wholesale by onClose and shrunk by the remove event.
     */
    private val adapterNotify by lazy { createAdapter() }
    /**
     * Scratch set used to collapse duplicate conversations before handing a list to the adapter;
     * mutableSetOf keeps insertion order.
     */
    private val messageHasSet by lazy { mutableSetOf<IMConversation>() }
    /**
     * Holds stick conversations not yet in the adapter, so they can be prepended without repeating
     * rows.
     */
    private val stickHashSet by lazy { mutableSetOf<IMConversation>() }
    /**
     * Inflated from mActivity on first access, which is in onCreateView, so it must not be touched
     * before the fragment is attached.
     */
    private val headerView by lazy { getView(mActivity!!, R.layout.fragment_message_top) }
    /**
     * Created empty; its content view is built once, on the first showUnreadBlogWindow call.
     */
    private val friendUnreadPopupWindow by lazy { PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    /**
     * Paging cursor from the last strip response, passed back to fetch the next page.
     */
    private var friendsNotifyPrev: String? = null
    /**
     * First entry of the notify center response, rendered into the header notification row.
     */
    private var mNotify: Notifies? = null
    /**
     * Whether the server reported another page of strip friends; paging stops while this is false.
     */
    private var friendsNotifyMore = false

    private val messageAdapter by lazy { createMessageAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NiceVideoPlayerManager.instance().resumeStop()

        // First page of the notify center; the response is handled by the notifyCenter observer
        // below.
        friendListVM.getNotifyCenter(FCAccount.mInstance.uid!!, 0L, true, 1)
        friendListVM.stickListResp(FCAccount.mInstance.uid!!, CacheStrategy.firstRemote())
        // The resulting conversations are read back from the manager when the "IM_MESSAGE_LIST"
        // event fires.
        imConversationManager.asyncConversationList()

        // Ends the refresh indicator and progress bar on any result, including a null one.
        friendUnreadListVM.notify.observe(this, Observer { result ->
            cancelRefresh()
            hideProgressBar()
            if (result != null) {
                if (result.data != null) {
                    // A refresh replaces the strip and a paging result appends to it.
                    if (friendUnreadListVM.friendsNotifyIsRefresh) adapterNotify.clearData()
                    // Friends whose uid is already shown are dropped, e.g. strip [A, B] plus page
                    // [B, C] appends only C.
                    adapterNotify.addDataEnd(result.data!!.friends.filter {
                        !adapterNotify.data.map {
                            it.uid
                        }.toHashSet().contains(it.uid)
                    }
                    )
                    // Cursor and more flag are overwritten from each successful page so the scroll
                    // listener continues from here.
                    friendsNotifyPrev = result.data!!.prev
                    friendsNotifyMore = result.data!!.more
                } else if (result.error != null) {
                    LogUtils.i("获取顶部好友数据失败")
                }
            }
        })

        friendListVM.notifyCenter.observe(this, Observer {
            // An empty or failed response leaves the header as it was.
            if (it?.data != null && it.data!!.notifies.isNotNullAndEmpty()) {
                mNotify = it.data!!.notifies?.get(0)
                updatNotifyView()
            }
        })

        // Only the payload 3 triggers the base class's no-argument onRefresh; other values are
        // ignored.
        LiveEventBus.get<Any>("refresh")
            .observe(this, Observer {
                    if (it == 3) {
                        onRefresh()
                }
            })

        LiveEventBus.get<Any>("EVENT_MESSAGE_AUTHOR")
            .observe(this, Observer {
                // Copies the author's new remark to the first conversation with the same uid and
                // redraws the whole list; no match does nothing.
                if (it != null && (it is User)) {
                    val author = it
                    val conversation = messageAdapter.data!!.firstOrNull { item ->
                        item.user?.uid == author.uid
                    }
                    if (conversation != null) {
                        conversation.user?.remark = author.remark
                        messageAdapter.notifyDataSetChanged()
                    }
                }
            })

        LiveEventBus.get<Any>("EVENT_MESSAGE_NEW_BLOG")
            .observe(this, Observer {
                // A new post reloads the first page of the strip, with no cursor.
                friendUnreadListVM.getNotify(FCAccount.mInstance.uid!!)
            })

        LiveEventBus.get<Any>("IM_MESSAGE_LIST")
            .observe(this, Observer {
                // A non-empty manager list replaces the adapter data after deduplication; an empty
                // one keeps the current rows.
                if (it != null) {
                    if (imConversationManager.mConversationList.isNotNullAndEmpty()) {
                        messageHasSet.clear()
                        messageHasSet.addAll(imConversationManager.mConversationList)
                        messageAdapter.setData(messageHasSet.toMutableList())
                    }

                    // Stick conversations already in the adapter are skipped, e.g. rows [A, B]
                    // with stick list [B, S] become [S, A, B].
                    stickHashSet.clear()
                    for (e in imConversationManager.stickConversationList) {
                        if (!messageAdapter.data.contains(e)) {
                                stickHashSet.add(e)
                        }
                    }
                    messageAdapter.addDataTop(stickHashSet.toMutableList())
                }
            })

        LiveEventBus.get<Any>("EVENT_MESSAGE_NEW_NOTIFY")
            .observe(this, Observer {
                // Reloads the first page of the notify center so the header shows the newest
                // entry.
                friendListVM.getNotifyCenter(FCAccount.mInstance.uid!!, 0L, true, 1)
            })
        LiveEventBus.get<Any>("EVENT_MESSAGE_BLOG_NOTIFY_REMOVE")
            .observe(this, Observer {
                // The payload is cast to UserFriendNotify; any other type throws
                // ClassCastException.
                adapterNotify.remove(it as UserFriendNotify)
            })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The header has to be set before the list view gets this adapter in onViewCreated.
        messageAdapter.setHeaderView(headerView)
        headerView.findViewById<TitanRecyclerView>(R.id.messageNotifyRecycleView).apply {
            // The strip scrolls horizontally, left to right.
            layoutManager = LinearLayoutManager(this@MessageFragment.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = adapterNotify
        }
        return setView(R.layout.fragment_message, true, container)
    }

    override fun getPage(): String {
        return "message"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with the view and unregistered in onDestroyView, so callbacks only arrive
        // while the header exists.
        NetworkUtils.registerNetworkStatusChangedListener(this)
        headerView.findViewById<ImConverSationHeaderView>(R.id.ishNotify)?.apply {
            setOnClickListener {
                // The click only acts when Utils.isFastClick() returns true; the same gate is used
                // on the other clicks and taps below.
                if (Utils.isFastClick()) {
                    CommonFragmentActivity.Launcher(mActivity!!)
                        .setTitle(getString(R.string.app_notify))
                        .setFragmentCls(NotifyListFragment::class.java)
                        .launch()
                    // The badge is zeroed at once instead of waiting for the next updatNotifyView
                    // call.
                    headerView.findViewById<ImConverSationHeaderView>(R.id.ishNotify).updateApplyCount(0)
                    // The local unread count of the last entry, if any, is zeroed so the header
                    // badge stays at 0 on the next update.
                    imConversationManager.notiConversationList.lastOrNull()?.unReadCount = 0
                    // Notifications are marked read under the id "notify", the same call rows make
                    // with a user uid.
                    imConversationManager.setReadAllMsg("notify")
                    }
            }
        }

        headerView.findViewById<View>(R.id.messageChannelEntry).apply {
            findViewById<ImageView>(R.id.iv_msg_avatar)
                .setImageDrawable(DrawableUtils.drawableToColor(this@MessageFragment.context!!.getDrawable(R.mipmap.ic_message_channel_entry), getColor(R.color.btn_enable)))
            setOnClickListener {
                if (Utils.isFastClick()) {
                    // Opens FindFragment inside the shared fragment container activity.
                    CommonFragmentActivity.Launcher(this@MessageFragment.context)
                        .setFragmentCls(FindFragment::class.java)
                        .launch()
                    }
                }
            }

        requireView().findViewById<TitanRecyclerView>(R.id.trvMessageList).apply {
            adapter = messageAdapter
        }

        // Any scroll of the conversation list ends a pending pull-to-refresh.
        requireView().findViewById<TitanRecyclerView>(R.id.trvMessageList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                cancelRefresh()
            }
        })

        // Pages the strip while scrolling: when more pages exist and isLastVisiable(3) is true,
        // the next page is requested with the saved cursor.
        headerView.findViewById<TitanRecyclerView>(R.id.messageNotifyRecycleView).setOnScrolledListener(object : TitanRecyclerView.OnScrolledListener {
            override fun onScrolled(view: RecyclerView, i: Int, i1: Int) {
                if (friendsNotifyMore) {
                    if (view.isLastVisiable(3)) {
                        friendUnreadListVM.getNotify(FCAccount.mInstance.uid!!, friendsNotifyPrev)
                    }
                }
            }
        })
        // First page of the strip; the observer set up in onCreate adds it.
        friendUnreadListVM.getNotify(FCAccount.mInstance.uid!!)
    }

    private fun updatNotifyView() {
        if (mNotify == null) {
            requireView().findViewById<ImConverSationHeaderView>(R.id.ishNotify)?.setMsgTextAndTime("暂无新通知", null)
            requireView().findViewById<ImConverSationHeaderView>(R.id.ishNotify)?.updateApplyCount(0)
        }else{
            // An empty notiConversationList counts as no unread.
            val unReadCount = imConversationManager.notiConversationList.lastOrNull()?.unReadCount ?: 0
            // A non-empty name gets a trailing space, e.g. "Ann" and title "liked your post" give
            // "Ann liked your post"; without a name only the title shows.
            var remarkOrName = mNotify?.srcUser?.remarkOrName
            if (remarkOrName.notEmpty()) {
                remarkOrName = remarkOrName + " "
            }
            val s = (remarkOrName ?: "").plus("${mNotify!!.title}")
            // createAt is divided by 1000 before display; a null createAt passes null.
            requireView().findViewById<ImConverSationHeaderView>(R.id.ishNotify)?.setMsgTextAndTime(s, mNotify!!.createAt?.let { it / 1000 })
            requireView().findViewById<ImConverSationHeaderView>(R.id.ishNotify)?.updateApplyCount(unReadCount)
        }
    }

    override fun onMessageRevoked(locator: TIMMessageLocator?) {
        // A null locator is ignored; otherwise each stored message is checked against it.
        if (locator != null) {
            converMessage.forEach {
                it.checkEquals(locator)
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Reloads the strip from page one and resyncs conversations, then ends the refresh
        // indicator without waiting for either result.
        friendUnreadListVM.getNotify(FCAccount.mInstance.uid!!)
        imConversationManager.asyncConversationList()
        cancelRefresh()
        // Both lists jump back to their first item.
        requireView().findViewById<TitanRecyclerView>(R.id.trvMessageList)?.scrollToPosition(0)
        requireView().findViewById<TitanRecyclerView>(R.id.messageNotifyRecycleView)?.layoutManager?.scrollToPosition(0)
    }

    private fun bouncedMessageFunction(model: IMConversation, msgContent: TextView) {
        // Shows a small menu anchored at the row's message text.
        DialogView.popuWindow(
            mActivity!!, msgContent, R.layout.default_popo_list,

            object : DialogView.OnPopuListener {
                override fun onView(contextView: View, isUp: Boolean) {
                    contextView.findViewById<LinearLayout>(R.id.defaultPopuL)
                        .setBackgroundResource(if (isUp) R.drawable.bg_dialog_arrow_bottom else R.drawable.bg_dialog_arrow_top)

                    val top = contextView.findViewById<TextView>(R.id.top)
                    // The first action reads as unstick when isStick is 1 and as stick otherwise.
                    top.text = if (model.isStick == 1) {
                        "取消置顶"
                    } else {
                        "置顶"
                    }

                    val del = contextView.findViewById<TextView>(R.id.del)

                    // Each action runs before the menu is closed.
                    top.setOnClickListener {
                        topMessage(model)
                        DialogView.cancelPopu()
                    }

                    del.setOnClickListener {
                        deleteMessage(model)
                        DialogView.cancelPopu()
                    }
                }
            })
    }

    fun topMessage(model: IMConversation){
        // Passes the receiver to the manager; any list change returns through the manager.
        imConversationManager.stickConversation(model.receiver)
    }

    fun deleteMessage(model: IMConversation){
        try {
            // Asks for confirmation; any exception while building or showing the dialog is only
            // logged.
            DialogView.create(context!!)
                .setContentOnly("是否确定删除")
                .setContentSize(18)
                .setListener(object : DialogView.DialogOnClickListener {
                    override fun onDialogClick(isCancel: Boolean, content: String) {
                        if (isCancel) {
                            return
                        }

                        // A conversation without a user is neither removed from the manager nor
                        // from the list.
                        if (model.user != null) {
                            imConversationManager.removeConversationWith(model.user!!.uid!!)
                            // The row is removed locally only if still present, so a list rebuilt
                            // meanwhile is not affected.
                            if (messageAdapter.data.contains(model))
                                messageAdapter.remove(model)
                            }
                        }
                }).show()
        }  catch (e: Exception) {LogUtils.e(e)}
    }

    private fun createAdapter(): QuickAdapter<UserFriendNotify> {
        return object : QuickAdapter<UserFriendNotify>(R.layout.fragment_message_notify, ArrayList<UserFriendNotify>()) {
            override fun bindView(holder: AutoViewHolder, position: Int, model: UserFriendNotify?) {
                super.bindView(holder, position, model)
                val layout = holder.get<LinearLayout>(R.id.friendNotifyL)
                val imageView = holder.get<ImageView>(R.id.friendNotifyImg)
                val name = holder.get<TextView>(R.id.friendNotifyName)
                val tagImage: ImageView? = holder.get(com.ralrafen.R.id.ivVipOrShop)
                if (model != null) {
                    // Only the last friend gets right padding, so the strip ends with a margin
                    // while every item gets the same left padding.
                    if (position == data.size - 1) {
                        layout.setPaddingRight(getDim(R.dimen.margin14))
                    } else {
                        layout.setPaddingRight(0)
                    }
                    layout.setPaddingLeft(getDim(R.dimen.margin14))
                    // Order matters: the two fixed uids match the "1000000" prefix too, but the
                    // earlier branch leaves them without a tag; VIP with userType 0 wins over
                    // both.
                    when {
                        model.isVip == 1 && model.userType == 0 -> tagImage?.setImageResource(R.drawable.vip_identification)
                        model.uid == "10000000000" || model.uid == "10000000001" -> tagImage?.setImageBitmap(null)
                        model.isVip == 0 && model.userType == 1 || model.uid!!.startsWith("1000000") -> tagImage?.setImageResource(R.drawable.trader_identificatio)
                        else -> tagImage?.setImageBitmap(null)
                    }
                    ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliAvatarSm(model.img), imageView)
                    // A remark is shown in place of the name when set.
                    if (!TextUtils.isEmpty(model.remark)) {
                        name.text = model.remark
                    } else {
                        name.text = model.name
                    }

                    imageView.setOnClickListener {
                        if (Utils.isFastClick()) {
                            // Opens the popup at the tapped friend's position.
                            showUnreadBlogWindow(position)
                        }
                    }

                    // The avatar ring shows whether this friend still has unread posts.
                    if (model.unread) {
                        imageView.setBackgroundResource(R.drawable.bg_friend_unread_blog)
                    } else {
                        imageView.setBackgroundResource(R.drawable.bg_friend_read_blog)
                    }
                } else {
                    name?.text = ""
                    imageView?.setImageBitmap(null)
                    tagImage?.setImageBitmap(null)
                }
            }
        }
    }

    fun showUnreadBlogWindow(index: Int) {
        // The popup content is built and wired once, then reused.
        if (friendUnreadPopupWindow.contentView == null) {
            friendUnreadPopupWindow.contentView = FriendsUnreadView.newInstance(context!!)
            val friendsUnreadView = friendUnreadPopupWindow.contentView as FriendsUnreadView
            friendsUnreadView.setOnViewChangeListener(this)
            friendUnreadPopupWindow.isOutsideTouchable = false
            friendUnreadPopupWindow.isTouchable = true
        }
        (friendUnreadPopupWindow.contentView as FriendsUnreadView).setData(adapterNotify.data.copy(), index, friendsNotifyPrev, friendsNotifyMore)
        friendUnreadPopupWindow.showAtLocation(activity!!.window.decorView, Gravity.TOP, 0, 0)

        // 进入的时候，子控件处理动画
        (friendUnreadPopupWindow.contentView as FriendsUnreadView).animateOpen()

        // 让activity 全屏有透明的状态
        val attributes = activity!!.window.attributes
        // Dims the activity to 0.7 while the popup is open; onMove raises it during a drag.
        attributes.alpha = 0.7f
        activity!!.window.attributes = attributes

        // popupwindow有一个dismiss监听
        friendUnreadPopupWindow.setOnDismissListener {
            val attributes = activity!!.window.attributes
            attributes.alpha = 1f
            activity!!.window.attributes = attributes
        }
    }

    fun createMessageAdapter(): QuickAdapter<IMConversation> {
        return object : QuickAdapter<IMConversation>(R.layout.list_item_conversation, ArrayList<IMConversation>()) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: IMConversation?) {
                super.bindView(holder, position, model)

                viewTheDataBinding(holder, model)
            }
        }
    }

    private fun viewTheDataBinding(holder: AutoViewHolder?, model: IMConversation?) {
        // Nothing is bound when the holder, model or its user is null.
        if (model == null || holder == null || model.user == null) {
            return
        }

        val tvMsgName = holder.get<TextView>(R.id.tv_msg_name)
        val tvNameTag = holder.get<TagTextView>(R.id.tv_name_tag)
        val tvMsgTop = holder.get<CusButton>(R.id.tv_msg_Top)
        val tvMsgOfficial = holder.get<CusButton>(R.id.tv_msg_official)
        val tvMsgTime = holder.get<TextView>(R.id.tv_msg_time)
        val msgUnreadNum = holder.get<TextView>(R.id.tv_msg_unread_num)
        val msgContent = holder.get<TextView>(R.id.tv_msg_content)
        val userItem = holder.get<RelativeLayout>(R.id.friendItemLayout)
        val userAvatarView = holder.get<UserAvatarView>(R.id.rlAvatarLayout)


        model.user?.also {
            userAvatarView.bindUser(it)
            userAvatarView.setOnClickListener {
                // The profile cannot be opened when either side has blocked the other.
                if (!model.isBlack && !model.isBlackMe) {
                    if (Utils.isFastClick()) {
                        UserCenterActivity.startActivity(mActivity!!, model.user, model.user?.userType)
                    }
                }
            }
        }

        tvMsgName.text = model.user!!.remarkOrName

        tvMsgTop?.visibility = if (model.isStick == 1) View.VISIBLE else View.GONE

        if (model.lastMessage() != null) {
            // The last message timestamp is multiplied by 1000 before formatting.
            tvMsgTime.text = DateUtils.getAfterTimeStr(model.lastMsgTimestamp() * 1000)
            // The text is shown only when the last message has a message object; otherwise the
            // line is blank.
            if (model.lastMessage()!!.msg != null) {
                msgContent.text = model.lastMessage()!!.text
            } else {
                msgContent.text = ""
            }
        } else {
            tvMsgTime.text = ""
            msgContent.text = ""
        }

        // The tag view shows only for a user whose tag text is not empty.
        tvNameTag?.visibility = if (model.user != null && model.user!!.tag != null && model.user!!.tag!!.tag.isNotEmpty()) View.VISIBLE else View.GONE

        model.user?.let {
            val tag = it.tag
            if (tag != null) {
                tvNameTag.setCusTag(tag)
            }
        }

        // The official badge shows only for the two fixed uids.
        tvMsgOfficial?.visibility = if (model.user!!.uid == "10000000001" || model.user!!.uid == "10000000000") View.VISIBLE else View.GONE

        userItem.setOnClickListener {
            // Rows whose user has no name ignore taps.
            if (model.user!!.name.isNullOrEmpty())
                return@setOnClickListener

            if (Utils.isFastClick()) {
                // Hides the badge at once, then marks the conversation read and opens the chat.
                msgUnreadNum.visibility = View.GONE
                imConversationManager.setReadAllMsg(model.user!!.uid!!)
                ChatDetailActivity.startActivity(holder.itemView.context, model.user!!, null)
            }
        }

        if (model.unReadCount > 0) {
            msgUnreadNum.visibility = View.VISIBLE
            // The badge caps its text, e.g. 120 shows "99+", 12 shows "12".
            msgUnreadNum.text = if (model.unReadCount > 99) "99+" else model.unReadCount.toString()

            // Two or more digits get taller padding (15, 10, 15, 10); counts 1 to 9 use (15, 5,
            // 15, 5).
            if (model.unReadCount >= 10) {
                msgUnreadNum.setPadding(15, 10, 15, 10)
            } else if (model.unReadCount !in 1..9) {
                msgUnreadNum.setPadding(13, 5, 13, 5)
            } else {
                msgUnreadNum.setPadding(15, 5, 15, 5)
            }
        } else msgUnreadNum.visibility = View.GONE
        userItem.setOnLongClickListener {
            // Returning true consumes the long press, so the row's click does not also fire.
            bouncedMessageFunction(model, msgContent!!)
            true
        }
    }

    fun onReset() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the registration in onViewCreated.
        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }

    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        // On reconnect the offline banner is hidden and the strip, stick list and conversations
        // are reloaded as in onCreate.
        headerView.findViewById<NetworkNoticeView>(R.id.netWorkState).visibility = View.GONE
        friendUnreadListVM.getNotify(FCAccount.mInstance.uid!!)
        friendListVM.stickListResp(FCAccount.mInstance.uid!!, CacheStrategy.firstRemote())
        imConversationManager.asyncConversationList()
    }

    override fun onDisconnected() {
        // Shows the offline banner in the header.
        headerView.findViewById<NetworkNoticeView>(R.id.netWorkState).visibility = View.VISIBLE
    }

    override fun onClose(notifies: MutableList<UserFriendNotify>) {
        // The popup closes first; the strip then keeps only unread friends, newest post first,
        // e.g. [A read, B unread at 5, C unread at 9] becomes [C, B].
        friendUnreadPopupWindow.dismiss()
        val list = notifies.filter { it.unread }.sortedByDescending { it.lastBlogUpdateTimestamp }
        adapterNotify.clearData()
        adapterNotify.addDataEnd(list)
    }

    override fun onMove(dy: Int) {
        // 获取区域透明度
        val attributes = activity!!.window.attributes
        val alpha = attributes.alpha
        // 透明度随下滑距离从 0.7 增大
        val curAlpha = 0.7f + dy * 0.7f / friendUnreadPopupWindow.contentView.height
        // Changes smaller than 0.01 return early without touching the window.
        val changeAlpha = if ((curAlpha - alpha).absoluteValue < 0.01f) return else curAlpha
        attributes.alpha = changeAlpha
        // Large drags are clamped, e.g. dy 500 gives 1.05, which is stored as 1.
        if (attributes.alpha > 1) {
            attributes.alpha = 1f
        }
        activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        activity!!.window.attributes = attributes
    }
}
