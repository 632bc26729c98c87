/*
 * Shows the current account's followed users in a paged list with a search header, and lets each
 * row follow, unfollow, open a profile or open a chat. FriendListVM delivers pages through
 * focusOnFriend. The page observer saves the cursor and total, drops users already shown by
 * checking a shared HashSet, and then replaces or appends the adapter data depending on the view
 * model's isRefresh flag. Follow and unfollow results come back through addFriend and
 * delFriendResult and are applied only to lastUser, the row tapped last. EVENT_FRIEND_CHANGE bus
 * events update any row with a matching uid.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder

import java.util.HashSet

import kotlinx.android.synthetic.main.im_friend_list_pager.*

/**
 * 关注页面
 */
class FocusOnFragment: BaseFriendFragment(), TitanRecyclerView.OnLoadMoreListener {

    // Search box taken from the header in onCreateView; it stays null until then, so every use
    // goes through a safe call.
    private var searchEdit: CusEditText? = null
    // Row whose follow button was tapped last; onData applies a result only when its friendUid
    // equals this user's uid.
    private var lastUser: User? = null
    // Holds only the latest deduplicated page, not the whole list, because removeRepeatList
    // overwrites it for every page.
    private var listData: List<User>? = null
    internal val friendListVM: FriendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }
    // Users shown since the last refresh. Repeats are detected by add() returning false, so what
    // counts as a duplicate depends on User's equals and hashCode.
    private val hash: HashSet<User> by lazy {
        HashSet<User>()
    }

    // Cursor taken from the last page's prev field and passed by onLoadMore; null asks for the
    // first page.
    private var mPrev: Long? = null
    // Active search keyword, or null when the box is empty or after pull-to-refresh, so load-more
    // continues the same query.
    private var mKeyword: String? = null

    // Created on first use; onCreateView gives it the search header and onViewCreated attaches it
    // to the list.
    private val adapter: QuickAdapter<User> by lazy {
        createAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for the first unfiltered page as a refresh as soon as the fragment is created,
        // before its view exists.
        friendListVM.focusOnFriend(FCAccount.mInstance.uid!!, null, null, true)

        friendListVM.focusOnFriend.observe(this, Observer {
            hideProgressBar()
            cancelRefresh()
            it?.data?.let {
                mPrev = it.prev.toLong()
                notifyTotalChange(it.total)
                // Whether the page replaces or extends the list comes from friendListVM.isRefresh,
                // which is set by the latest focusOnFriend call, not by this observer.
                removeRepeatList(it.list, friendListVM.isRefresh)
                // 条数不满的话，就不使用加载更多操作
                if (adapter.data != null && adapter.data.size < 10) {
                    // The check counts the adapter's whole list after the append. A first page of
                    // 7 users turns load-more off even if it.more is true, while 12 accumulated
                    // users leave the decision to it.more.
                    friendRecycleView.setHasMore(false)
                } else {
                    friendRecycleView.setHasMore(it.more)
                }
            }
        })


        // Events from elsewhere carry a friend's new follow state and remark. Only the first row
        // with that uid is updated, then the whole list is redrawn.
        LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE").observe(this, Observer {
            if (it != null && it is FriendChangeEvent) {
                for (item in adapter.data) {
                    if (item.uid == it.friendUid) {
                        item.isContact = it.isContact
                        item.remark = it.remark
                        adapter.notifyDataSetChanged()
                        break
                    }
                }
            }
        })


        // Both results go through onData, so they only take effect if they match the row tapped
        // last.
        friendListVM.delFriendResult.observe(this, Observer {
            onData(it)
        })

        friendListVM.addFriend.observe(this, Observer {
            onData(it)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 搜索框
        var headerView = addView(R.layout.im_search).apply {
            // The header is inflated and handed to the adapter before setView builds the page
            // layout, so the search box is in place when the list is attached.
            searchEdit = findViewById(R.id.searchEdit)
        }
        adapter.headerView = headerView

        return setView(R.layout.im_friend_list_pager, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Any touch on the list calls losePoint on the search box; returning false lets the list
        // still handle the touch for scrolling and clicks.
        friendRecycleView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                searchEdit?.losePoint()
                return false
            }

        })

        friendRecycleView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        friendRecycleView.setOnLoadMoreListener(this)
        friendRecycleView.adapter = adapter


        searchEdit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchEdit?.searchPoint()
            }
        })

        searchEdit?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, keyword: String?) {
                // An empty keyword is stored as null so onLoadMore sends no keyword. Every text
                // change restarts from the first page with refresh set.
                mKeyword = if (keyword.isNullOrEmpty()) null else keyword
                if (keyword.isNullOrEmpty()) {
                    friendListVM.focusOnFriend(FCAccount.mInstance.uid!!, null, null, true)
                } else {
                    friendListVM.focusOnFriend(FCAccount.mInstance.uid!!, null, keyword, true)
                }
            }
        })
    }

    override fun getTitlePrefix(): String {
        return getString(R.string.friend_me_foucs_to)
    }

    // Copies isContact and remark from a matching result into lastUser. That object is the
    // adapter's own row model, so notifyDataSetChanged redraws the row, and the total is decreased
    // for DELETE and increased otherwise. A result that does not match but carries an error shows
    // a toast; a null result, or no tapped row yet, does nothing.
    private fun onData(it: LiveResult<FriendChangeEvent>?) {
        if (it != null && lastUser != null) {
            if (it.data != null && it.data?.friendUid == lastUser?.uid) {
                lastUser?.isContact = it?.data!!.isContact
                lastUser?.remark = it?.data!!.remark

                // This looks up tv_user_follow in the fragment's own view, not in the tapped row.
                // The row picks up the new state from its model through notifyDataSetChanged.
                val followTextView = view?.findViewById<TextView>(R.id.tv_user_follow)
                // Only DELETE counts as an unfollow; any other action is treated as a follow.
                if (it?.data?.action == FriendChangeAction.DELETE) {
                    followTextView?.text = "关注"
                    followTextView?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.white))
                    followTextView?.setBackgroundResource(R.drawable.bg_btn_blue)

                    adapter.notifyDataSetChanged()
                    notifyTotalDec()
                } else {
                    followTextView?.text = "已关注"
                    followTextView?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.blue))
                    followTextView?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)

                    adapter.notifyDataSetChanged()
                    notifyTotalInc()
                }
            } else {
                if (it?.error != null) {
                    createToast(it?.error?.message)
                }
            }

        }
    }

    private fun createAdapter(): QuickAdapter<User>  {

        return object : QuickAdapter<User>(R.layout.im_friend_list_address_item) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: User?) {
                super.bindView(holder, position, model)

                var instruTextView = holder?.get<TextView>(R.id.tv_user_name)
                var followTextView = holder?.get<TextView>(R.id.tv_user_follow)
                var ttUserTag = holder?.get<TagTextView>(R.id.ttUserTag)

                var userAvatarView = holder?.get<UserAvatarView>(R.id.userAvatar_view)

                model?.let {
                    // 绑定用户统一样式
                    userAvatarView?.bindUser(model)
                    userAvatarView?.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            UserCenterActivity.startActivity(mActivity, model, model.userType)
                        }
                    })

                    // The account's own entry gets no follow button.
                    if (FCAccount.mInstance.uid == model.uid) {
                        followTextView?.visibility = View.GONE
                    } else {
                        followTextView?.visibility = View.VISIBLE
                    }

                    // Rows are recycled, so the tag view is hidden explicitly when the model has
                    // no tag, or an old tag would still show.
                    if (model.tag == null) {
                        ttUserTag?.visibility = View.GONE
                    } else {
                        ttUserTag?.visibility = View.VISIBLE
                        ttUserTag?.setCusTag(model.tag!!)
                    }

                    // These two looks match the ones onData applies, so a redraw and a direct
                    // update agree.
                    if (model.isContact) {
                        followTextView?.text = "已关注"
                        followTextView?.setTextColor(ContextCompat.getColor(holder!!.itemView.context, R.color.blue))
                        followTextView?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                    } else {
                        followTextView?.text = "关注"
                        followTextView?.setTextColor(ContextCompat.getColor(holder!!.itemView.context, R.color.white))
                        followTextView?.setBackgroundResource(R.drawable.bg_btn_blue)
                    }

                    instruTextView?.text = model.remarkOrName
                    followTextView?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Stored before the request is sent so the result observers can match
                            // the reply to this row.
                            lastUser = model

                            // Unfollowing asks for confirmation: the left button only closes the
                            // dialog, and any other choice sends delFriend. Following is sent at
                            // once and keeps the current remark.
                            if (model.isContact) {
                                DialogView.create(activity!!).setContentOnly("取消关注").setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(isLeft: Boolean, url: String?) {
                                        if (isLeft) {
                                            return
                                        }

                                        friendListVM.delFriend(model.uid!!)
                                    }

                                }).show()
                            } else {
                                friendListVM.addFriend(model.uid!!, model.remark)
                            }
                        }
                    })

                    holder?.itemView?.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            // The chat opens only when Utils.isFastClick() returns true; otherwise
                            // the tap is ignored.
                            if (Utils.isFastClick()) {
                                ChatDetailActivity.startActivity(holder!!.itemView.context, model, null)
                            }
                        }
                    })
                }

            }
        }
    }

    // Loading more passes the saved cursor and the current keyword, and appends the page instead of
    // replacing the list.
    override fun onLoadMore() {
        friendListVM.focusOnFriend(FCAccount.mInstance.uid!!, mPrev, mKeyword, false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh drops the keyword and reloads the unfiltered first page. The text in the
        // search box is not cleared here.
        mKeyword = null

        friendListVM.focusOnFriend(FCAccount.mInstance.uid!!, null, null, true)
    }

    /**
     * 处理列表去重
     */
    private fun removeRepeatList(newFriend: List<User>, refresh: Boolean) {
        val newTempList = arrayListOf<User>()
        // For example, with A and B already shown, a load-more page [B, C, C] adds only C once. On
        // refresh the set is emptied first, so the page becomes the whole list.
        if (refresh) hash.clear()
        for (i in newFriend.indices) {
            if (hash.add(newFriend[i])) {
                newTempList.add(newFriend[i])
            }
        }

        if (refresh) {
            listData = newTempList
            adapter.data = listData
        } else {
            listData = newTempList
            // Only users not seen since the last refresh are appended to the end of the list.
            adapter.addDataEnd(listData)
        }
    }

}
