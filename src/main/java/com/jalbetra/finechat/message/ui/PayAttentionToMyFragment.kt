/*
 * Shows a paged, searchable list of the users who follow the current account, and each row has a
 * follow/unfollow button. All loading goes through FriendListVM.focusToMy. onCreate asks for the
 * first page. Search edits and pull-to-refresh restart from the first page, while load-more passes
 * the saved cursor mPrev and the current search text. Each page is filtered against a shared hash
 * set and then either replaces or is appended to the adapter data. A follow-button tap stores its
 * row's User in lastUser, and add/delete results from the view model are matched against that user
 * to update its flags and redraw the list.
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

/**
 * 关注我的
 */
class PayAttentionToMyFragment : BaseFriendFragment(), TitanRecyclerView.OnLoadMoreListener {

    /**
     * Paging cursor taken from the last response's prev value; first-page requests send null
     * instead.
     */
    private var mPrev: Long? = null
    private val friendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }

    private var searchEdit: CusEditText? = null
    /**
     * Current search text, or null when the box is empty or after a pull-to-refresh, so load-more
     * continues the same query.
     */
    private var mSearch: String? = null

    /**
     * Holds only the users newly accepted from the latest page, not the whole displayed list.
     */
    private var listData: List<User>? = null
    /**
     * User whose follow button was tapped last; onData ignores change events for any other uid.
     */
    private var lastUser: User? = null

    /**
     * Users already shown, compared through User's equals/hashCode; cleared whenever a refresh
     * page arrives.
     */
    private val hash by lazy { HashSet<User>() }

    private val adapter by lazy {
        createAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initial request: own uid, no cursor, no search, refresh flag true; uid!! throws if the
        // account uid is null.
        friendListVM.focusToMy(FCAccount.mInstance.uid!!, null, null, true)

        friendListVM.focusToMy.observe(this, object : Observer<LiveResult<FriendListResp>?> {
            override fun onChanged(result: LiveResult<FriendListResp>?) {
                // Spinners are cleared before the null check, so a result without data still stops
                // the progress and refresh indicators.
                hideProgressBar()
                cancelRefresh()
                if (result?.data != null) {
                    mPrev = result.data.prev.toLong()
                    notifyTotalChange(result.data.total)
                    // The view model's isRefresh flag decides whether this page replaces the list
                    // or is appended.
                    removeRepeatList(result.data.list, friendListVM.isRefresh)
                    // Checked after merging: with fewer than 10 rows in total paging stops
                    // whatever more says, e.g. a 7-user first page disables load-more, while at 25
                    // rows result.data.more decides.
                    if (adapter.data != null && adapter.data.size < 10) {
                        requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView).setHasMore(false)
                    } else {
                        requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView).setHasMore(result.data.more)
                    }

                }
            }
        })

        // Unfollow and follow results share one handler, which tells them apart by the event's
        // action.
        friendListVM.delFriendResult.observe(this, object : Observer<LiveResult<FriendChangeEvent>> {
            override fun onChanged(event: LiveResult<FriendChangeEvent>?) {
                onData(event)
            }
        })

        friendListVM.addFriend.observe(this, object : Observer<LiveResult<FriendChangeEvent>> {
            override fun onChanged(event: LiveResult<FriendChangeEvent>?) {
                onData(event)
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The search bar is inflated separately and set as the adapter header, so it scrolls with
        // the rows; searchEdit is captured from it here.
        val view = addView(R.layout.im_search)
        searchEdit = view.findViewById(R.id.searchEdit)
        adapter.headerView = view
        return setView(R.layout.im_friend_list_pager, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Any touch on the list takes focus away from the search box; returning false lets
        // scrolling and clicks go on as usual.
        requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    searchEdit?.losePoint()
                    return false
                }
            })

        (requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView)).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        (requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView)).setOnLoadMoreListener(this)
        (requireView().findViewById<TitanRecyclerView>(R.id.friendRecycleView)).adapter = adapter
        searchEdit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                searchEdit?.searchPoint()
            }
        })
        searchEdit?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String?) {
                // Each text change restarts from the first page: empty text clears the query to
                // null, otherwise the text is sent as the search term.
                mSearch = if (s.isNullOrEmpty()) null else s
                if (s.isNullOrEmpty()) {
                    friendListVM.focusToMy(FCAccount.mInstance.uid!!, null, null, true)
                } else {
                    friendListVM.focusToMy(FCAccount.mInstance.uid!!, null, s, true)
                }
            }
        })

    }

    override fun onLoadMore() {
        // Refresh flag false, so the page returned is appended after the rows already shown.
        friendListVM.focusToMy(FCAccount.mInstance.uid!!, mPrev, mSearch, false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh drops the search term and reloads the unfiltered first page.
        mSearch = null
        friendListVM.focusToMy(FCAccount.mInstance.uid!!, null, null, true)
    }


    override fun getTitlePrefix(): String {
        return getString(R.string.friend_focus_me)
    }


    /**
     * Acts only after a follow button has been tapped. When the event's friendUid matches, it
     * copies isContact and remark onto lastUser, which is the same User the adapter binds, so
     * notifyDataSetChanged redraws that row from the new flags. The error toast shows only when
     * data is null or belongs to another user.
     */
    private fun onData(result: LiveResult<FriendChangeEvent>?) {

        if (result != null && lastUser != null) {
            if (result.data != null && result.data!!.friendUid == lastUser!!.uid) {
                lastUser!!.isContact = result.data!!.isContact
                lastUser!!.remark = result.data!!.remark
                if (result.data!!.action == FriendChangeAction.DELETE) {
                    // A DELETE event restyles the button as not followed ("关注", white on blue)
                    // before the adapter rebinds.
                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "关注"
                    requireView().findViewById<TextView>(R.id.tv_user_follow)
                        ?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.white))
                    requireView().findViewById<TextView>(R.id.tv_user_follow)
                        ?.setBackgroundResource(R.drawable.bg_btn_blue)

                    adapter.notifyDataSetChanged()
                } else {
                    // Any other action restyles the button as followed ("已关注", blue on the
                    // disabled background).
                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "已关注"
                    requireView().findViewById<TextView>(R.id.tv_user_follow)
                        ?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.blue))
                    requireView().findViewById<TextView>(R.id.tv_user_follow)
                        ?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)

                    adapter.notifyDataSetChanged()
                }
            } else if (result.error != null) {
                createToast(result.error!!.message)
            }
        }
    }

    /**
     * 去重数据
     */
    private fun removeRepeatList(list: List<User>, isRefresh: Boolean) {
        // Only users that hash.add accepts are kept; e.g. pages [A,B] then [B,C] append just C. A
        // refresh clears the set first, so its whole page is kept and replaces the list.
        val user: ArrayList<User> = ArrayList()
        if (isRefresh) hash.clear()
        list.forEach {
            if (hash.add(it)) user.add(it)
        }

        if (isRefresh) {
            listData = user
            // Replaces the adapter contents on refresh; the else branch appends only the new
            // users.
            adapter.data = listData
        } else {
            listData = user
            adapter.addDataEnd(listData)
        }

    }


    private fun createAdapter(): QuickAdapter<User> {
        return object : QuickAdapter<User>(R.layout.im_friend_list_address_item) {
            /**
             * Rebinds every listener on each bind, so clicks always use this position's current
             * model.
             */
            override fun bindView(holder: AutoViewHolder?, position: Int, model: User?) {
                super.bindView(holder, position, model)


                var userNameTv = holder?.get<TextView>(R.id.tv_user_name)
                var userFollow = holder?.get<TextView>(R.id.tv_user_follow)
                var userTager = holder?.get<TagTextView>(R.id.ttUserTag)
                val avatarView: UserAvatarView? = holder?.get(R.id.userAvatar_view)

                model?.let { model ->
                    avatarView?.bindUser(model)

                    avatarView?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            UserCenterActivity.startActivity(mActivity, model, model.userType)

                        }
                    })

                    // The row for the logged-in account hides its follow button.
                    if (FCAccount.mInstance.uid == model.uid) {

                        userFollow?.visibility = View.GONE
                    } else {

                        userFollow?.visibility = View.VISIBLE
                    }


                    // The tag view is shown only when the user carries a tag.
                    if (model.tag != null) {
                        userTager?.visibility = View.VISIBLE
                        userTager?.setCusTag(model.tag!!)
                    } else {
                        userTager?.visibility = View.GONE
                    }


                    // Button style comes from isContact, so onData only has to change the model
                    // and notify for the rows to follow.
                    if (model.isContact) {
                        userFollow?.text = "已关注"
                        userFollow?.setTextColor(ContextCompat.getColor(context!!, R.color.blue))
                        userFollow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                    } else {
                        userFollow?.text = "关注"
                        userFollow?.setTextColor(
                            ContextCompat.getColor(
                                holder!!.itemView.context,
                                R.color.white
                            )
                        )
                        userFollow?.setBackgroundResource(R.drawable.bg_btn_blue)
                    }


                    userNameTv?.text = model.remarkOrName
                    // The tap records the model as lastUser before the request, so the later
                    // change event can be matched to this row. A followed user gets a confirmation
                    // dialog and delFriend runs unless it is cancelled; otherwise addFriend is
                    // sent with the existing remark.
                    userFollow?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            lastUser = model
                            if (model.isContact) {
                                DialogView.create(activity!!)
                                    .setContentOnly("取消关注")
                                    .setListener(object : DialogView.DialogOnClickListener {
                                        override fun onDialogClick(cancelled: Boolean, content: String?) {
                                            if (cancelled) return
                                            friendListVM.delFriend(model.uid!!)
                                        }
                                    })
                                    .show()
                            } else {
                                friendListVM.addFriend(model.uid!!, model.remark)
                            }
                        }
                    })
                    holder?.itemView?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The chat screen opens only when Utils.isFastClick returns true.
                            if (Utils.isFastClick()) {
                                ChatDetailActivity.startActivity(holder.itemView.context, model, null)
                            }


                        }
                    })


                }
            }
        }

    }

}
