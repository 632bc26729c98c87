package com.jalbetra.finechat.message.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.animation.doOnEnd
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.message.model.UserFriendNotify
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.remote.FriendsUnreadService
import com.jalbetra.finechat.message.remote.resp.FriendsUnreadBlogResp
import com.jalbetra.finechat.message.remote.resp.NotifyResp
import com.jeremyliao.liveeventbus.LiveEventBus
import com.youzan.titan.TitanRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 好友新动态弹层：逐个查看好友的未读动态（看过即标为已读），“下一位”翻到下一个好友，下拉关闭
 */
class FriendsUnreadView(context: Context) : FrameLayout(context) {

    companion object {
        fun newInstance(context: Context): FriendsUnreadView {
            return FriendsUnreadView(context)
        }
    }

    interface OnViewChangeListener {
        fun onClose(notifies: MutableList<UserFriendNotify>)
        fun onMove(dy: Int)
    }

    private var mOnViewChangeListener: OnViewChangeListener? = null
    private val friends = mutableListOf<UserFriendNotify>()
    private var index = 0
    private var prev: String? = null
    private var more = false
    private var lastY = 0f
    private val container: View
    private val recyclerView: TitanRecyclerView
    private val blogAdapter: GroupAdapter
    private val unreadService by lazy { RetrofitService.createService(FriendsUnreadService::class.java) }
    private val listService by lazy { RetrofitService.createService(FriendListService::class.java) }

    init {
        View.inflate(context, R.layout.view_friends_unread, this)
        container = findViewById(R.id.friendsUnreadContainer)
        recyclerView = findViewById(R.id.friendsUnreadList)
        recyclerView.layoutManager = LinearLayoutManager(context)
        blogAdapter = GroupAdapter.Builder()
            .setContext(context as BaseActivity)
            .setLifecycleOwner(context)
            .setModeVM(BlogVM())
            .setTitanRecyclerView(recyclerView)
            .setShowUnread(true)
            .builder()
        recyclerView.adapter = blogAdapter
        findViewById<View>(R.id.friendsUnreadNext).setOnClickListener { showNext() }
    }

    fun setOnViewChangeListener(listener: OnViewChangeListener) {
        mOnViewChangeListener = listener
    }

    fun setData(list: List<UserFriendNotify>, index: Int, prev: String?, more: Boolean) {
        friends.clear()
        friends.addAll(list)
        this.prev = prev
        this.more = more
        showFriend(index)
    }

    private fun showFriend(i: Int) {
        index = i
        val friend = friends.getOrNull(i) ?: return
        ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliAvatarSm(friend.img), findViewById(R.id.friendsUnreadAvatar))
        findViewById<TextView>(R.id.friendsUnreadName).text = friend.remarkOrName
        blogAdapter.setData(listOf())
        unreadService.getFriendsUnreadBlogs(friend.uid!!)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<FriendsUnreadBlogResp>() {
                override fun onNext(t: FriendsUnreadBlogResp) {
                    if (friends.getOrNull(index) !== friend) return
                    blogAdapter.setData(t.blogs)
                    if (friend.unread) readBlogs(friend)
                }
            })
    }

    private fun readBlogs(friend: UserFriendNotify) {
        unreadService.readFriendsUnreadBlogs(friend.uid!!)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    friend.unread = false
                    LiveEventBus.get<Any>("EVENT_MESSAGE_BLOG_NOTIFY_REMOVE").post(friend)
                }
            })
    }

    private fun showNext() {
        when {
            index + 1 < friends.size -> showFriend(index + 1)
            more -> listService.getNotify(FCAccount.mInstance.uid!!, prev)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<NotifyResp>() {
                    override fun onNext(t: NotifyResp) {
                        prev = t.prev
                        more = t.more
                        friends.addAll(t.friends.filter { f -> friends.none { it.uid == f.uid } })
                        if (index + 1 < friends.size) showFriend(index + 1) else animateClose()
                    }
                })
            else -> animateClose()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> lastY = ev.y
            // 列表已在顶部时，下拉由弹层接管
            MotionEvent.ACTION_MOVE -> return ev.y - lastY > ViewConfiguration.get(context).scaledTouchSlop &&
                    !recyclerView.canScrollVertically(-1)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val dy = (ev.y - lastY).coerceAtLeast(0f)
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                container.translationY = dy
                mOnViewChangeListener?.onMove(dy.toInt())
            }
            // 下拉超过三分之一高度则关闭，否则弹回
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dy > height / 3) animateClose() else {
                container.translationY = 0f
                mOnViewChangeListener?.onMove(0)
            }
        }
        return true
    }

    fun animateOpen() {
        val from = if (height > 0) height.toFloat() else ScreenUtil.getScreenHeight(context).toFloat()
        ObjectAnimator.ofFloat(container, "translationY", from, 0f).setDuration(250).start()
    }

    private fun animateClose() {
        val animate = ObjectAnimator.ofFloat(container, "translationY", height.toFloat())
        animate.addUpdateListener { mOnViewChangeListener?.onMove(container.translationY.toInt()) }
        animate.doOnEnd {
            container.translationY = 0f
            mOnViewChangeListener?.onClose(friends)
        }
        animate.setDuration(200).start()
    }
}
