/*
 * Shows a scrollable list of users returned by FriendListVM.focusEach, with a search header and a
 * follow or unfollow button on each row. onCreate fires the first request and observes three
 * LiveData streams. Each focusEach result passes through removeRepeatList, which drops duplicates
 * using a shared HashSet and either replaces or extends the adapter data. A follow-button click
 * stores the row's user in lastUser, so onData can match the later add or delete result to that
 * user. The paging cursor mPrev and the search text mFilter are kept between calls and reused by
 * onLoadMore.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.message.remote.resp.FriendListResp
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.android.synthetic.main.im_friend_list_address_item.*
import kotlinx.android.synthetic.main.im_friend_list_pager.*
import java.util.ArrayList
import java.util.HashSet

/**
 * Implements OnLoadMoreListener so the recycler view, registered in onViewCreated, calls
 * onLoadMore when the list needs another page.
 */
class FocusOnEachOtherFragment : BaseFriendFragment(), TitanRecyclerView.OnLoadMoreListener {

    private val friendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }
    /**
     * Set by a follow-button click. onData applies a friend-change result only when its friendUid
     * equals this user's uid. While it is null, results can only raise an error toast.
     */
    private var lastUser: User? = null

    private val adapter by lazy { createAdapter() }

    private var searchEdit: CusEditText? = null

    /**
     * Users already shown since the last refresh, compared with User's equals and hashCode.
     * removeRepeatList clears it when a refresh arrives.
     */
    private val hash by lazy { HashSet<User>() }
    private var listData: List<User>? = null
    /**
     * Cursor taken from the last successful response's prev and passed to onLoadMore. It is null
     * until the first success.
     */
    private var mPrev: Long? = null
    /**
     * Current search text, or null when the box is empty. Pull-to-refresh resets it to null.
     */
    private var mFilter: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First page: no cursor, no filter, refresh true. The non-null assertions throw if there
        // is no account or uid.
        friendListVM.focusEach(FCAccount.mInstance!!.uid!!, null, null, true)
        friendListVM.focusEach.observe(this, Observer<LiveResult<FriendListResp>> { result ->
            hideProgressBar()
            cancelRefresh()
            // On an error or missing data the list is left unchanged. Progress and refresh
            // indicators still stop first.
            if (result?.error == null && result?.data != null) {
                mPrev = result.data.prev.toLong()
                notifyTotalChange(result.data.total)
                removeRepeatList(result.data.list, friendListVM.isRefresh)
                // This check runs after the new rows are added. For example, 4 rows in total
                // disables load-more even when the server reports more. 10 or more rows, or null
                // adapter data, follows the server's more flag.
                if (adapter.data == null || adapter.data.size >= 10) {
                    friendRecycleView.setHasMore(result.data.more)
                } else {
                    friendRecycleView.setHasMore(false)
                }
            }
        })
        friendListVM.delFriendResult.observe(this, Observer<LiveResult<FriendChangeEvent>> { result ->
            onData(result)
        })
        friendListVM.addFriend.observe(this, Observer<LiveResult<FriendChangeEvent>> { result ->
            onData(result)
        })

    }

    private fun onData(result: LiveResult<FriendChangeEvent>?) {
        // Returns early when there is no event data or no clicked user. An error is still shown as
        // a toast.
        if (result?.data == null || lastUser == null) {
            if (result?.error != null) createToast(result.error.message)
            return
        }
        // Copies the server's contact state and remark onto the clicked user. notifyDataSetChanged
        // then rebinds the rows so the button reflects the change.
        if (result.data.friendUid == lastUser!!.uid) {
            lastUser!!.isContact = result.data.isContact
            lastUser!!.remark = result.data.remark
            if (result.data.action == FriendChangeAction.DELETE) {
                tv_user_follow?.text = "关注"
                tv_user_follow?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.white))
                tv_user_follow?.setBackgroundResource(R.drawable.bg_btn_blue)
                adapter.notifyDataSetChanged()
                // A delete lowers the displayed total by one. Any other action raises it by one.
                notifyTotalDec()
            } else {
                tv_user_follow?.text = "已关注"
                tv_user_follow?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.blue))
                tv_user_follow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                adapter.notifyDataSetChanged()
                notifyTotalInc()
            }
        } else if (result.error != null) {
            createToast(result.error.message)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The search header is inflated and given to the adapter before the page layout, so it
        // appears as the list's first item.
        val headerView = addView(R.layout.im_search)
        searchEdit = headerView.findViewById(R.id.searchEdit)
        adapter.headerView = headerView
        return setView(R.layout.im_friend_list_pager, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Touching the list takes focus away from the search box. Returning false lets the touch
        // still scroll the list.
        friendRecycleView.setOnTouchListener { _, _ ->
            searchEdit?.losePoint()
            false
        }

        searchEdit?.setOnClickListener {
            searchEdit?.searchPoint()
        }
        searchEdit?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, input: String?) {
                // Empty text counts the same as null. Every query is sent with refresh true, so
                // its results replace the list and reset the duplicate set.
                mFilter = if (input == null || input.isEmpty()) null else input
                if (input == null || input.isEmpty()) {
                    friendListVM.focusEach(FCAccount.mInstance!!.uid!!, null, null, true)
                } else {
                    friendListVM.focusEach(FCAccount.mInstance!!.uid!!, null, input, true)
                }
            }
        })

        friendRecycleView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        friendRecycleView.setOnLoadMoreListener(this)
        friendRecycleView.adapter = adapter

    }

    override fun getTitlePrefix(): String {
        return getString(R.string.friend_each)
    }

    private fun createAdapter() =
        object : QuickAdapter<User>(R.layout.im_friend_list_address_item) {
            // Binds one user row: avatar, tag, follow-button state, name, and click handlers.
            override fun bindView(holder: AutoViewHolder?, position: Int, model: User?) {
                super.bindView(holder, position, model)
                val tv_remark = holder?.get<TextView>(R.id.tv_user_name)
                val tv_user_follow = holder?.get<TextView>(R.id.tv_user_follow)
                val ttUserTag = holder?.get<TagTextView>(R.id.ttUserTag)
                val ivUserHead = holder?.get<UserAvatarView>(R.id.userAvatar_view)
                // The views are looked up before the null check. A null model leaves the row as
                // super.bindView left it.
                if (model == null) return
                ivUserHead?.bindUser(model)
                ivUserHead?.setOnClickListener {
                    UserCenterActivity.startActivity(mActivity, model, model.userType)
                }
                // Hides the follow button on the signed-in user's own row.
                if (FCAccount.mInstance.uid == model.uid) {
                    tv_user_follow?.visibility = View.GONE
                } else {
                    tv_user_follow?.visibility = View.VISIBLE
                }

                if (model.tag != null) {
                    ttUserTag?.visibility = View.VISIBLE
                    ttUserTag?.setCusTag(model.tag!!)
                } else {
                    ttUserTag?.visibility = View.GONE
                }
                // isContact selects the button's text, colour and background. onData changes this
                // flag and then rebinds.
                if (model.isContact) {
                    tv_user_follow?.text = "已关注"
                    if (tv_user_follow != null) {
                        tv_user_follow.setTextColor(
                            ContextCompat.getColor(
                                context!!, R.color.blue
                            )
                        )
                    }
                    tv_user_follow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                } else {
                    tv_user_follow?.text = "关注"
                    if (tv_user_follow != null) {
                        tv_user_follow.setTextColor(
                            ContextCompat.getColor(
                                holder!!.itemView.context, R.color.white
                            )
                        )
                    }
                    tv_user_follow?.setBackgroundResource(R.drawable.bg_btn_blue)
                }

                tv_remark?.text = model.remarkOrName

                // Records the row's user before any request, so the matching result in onData can
                // find it.
                tv_user_follow?.setOnClickListener {
                    lastUser = model
                    if (model.isContact) {
                        // Unfollowing needs confirmation in a dialog, and cancel does nothing.
                        // Following calls addFriend straight away with the user's current remark.
                        DialogView.create(activity!!).setContentOnly("取消关注")
                            .setListener(object : DialogView.DialogOnClickListener {
                                override fun onDialogClick(cancel: Boolean, text: String?) {
                                    if (cancel) {
                                        return
                                    }
                                    friendListVM.delFriend(model.uid!!)
                                }
                            }).show()
                    } else {
                        friendListVM.addFriend(model.uid!!, model.remark)
                    }
                }
                holder?.itemView?.setOnClickListener(
                    View.OnClickListener {
                        // Opens the chat screen only when Utils.isFastClick returns true.
                        if (Utils.isFastClick()) {
                            ChatDetailActivity.startActivity(holder.itemView.context, model, null)
                        }
                    }
                )

            }
        }

    /**
     * Deduplicates a page against every user shown since the last refresh. For example, a refresh
     * with [A, B, A] clears the set and shows [A, B]. A following page [B, C] appends only C.
     * listData holds just the latest filtered batch, not the whole list.
     */
    private fun removeRepeatList(
        list: List<User>, isRefresh: Boolean
    ) {
        val tmpList = ArrayList<User>()
        if (isRefresh) hash.clear()
        list.forEach {
            if (hash.add(it)) {
                tmpList.add(it)
            }
        }

        if (isRefresh) {
            listData = tmpList
            adapter.data = tmpList
        } else {
            listData = tmpList
            adapter.addDataEnd(tmpList)
        }
    }

    /**
     * Pull-to-refresh clears the filter and reloads the first page without a cursor.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        mFilter = null
        friendListVM.focusEach(FCAccount.mInstance!!.uid!!, null, null, true)
    }

    override fun onLoadMore() {
        // Asks for the page after mPrev using the current filter. refresh false makes
        // removeRepeatList append the results.
        friendListVM.focusEach(FCAccount.mInstance!!.uid!!, mPrev, mFilter, false)
    }
}
