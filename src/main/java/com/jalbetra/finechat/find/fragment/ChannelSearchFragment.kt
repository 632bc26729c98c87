/*
 * Runs channel discovery and search. It shows a column of category titles linked to a scrolling
 * channel list, plus a search result list of channels or users driven by the title bar's edit
 * text. ChannelVM supplies the category groups and the search results, and FriendListVM performs
 * follow and unfollow requests. Their LiveData are observed in onCreate, so views are looked up
 * through requireView each time a value is delivered. Tapping a title scrolls the channel list to
 * that title's string, and scrolling the channel list highlights the matching title; both paths go
 * through selectCategoryIndex and updateTitleBg. A follow tap records lastUser so the result
 * observers can restyle that row.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.find.adapter.ChannelAdapter
import com.jalbetra.finechat.find.remote.resp.ChannelSearchResp
import com.jalbetra.finechat.find.remote.resp.GroupResp
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.jalbetra.finechat.widget.BaseTitleBar
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

/**
 * 频道搜索
 */
class ChannelSearchFragment : BaseFragment(), ITitleBar {

    /**
     * Label inside the search list's header view, assigned in onViewCreated. It stays hidden until
     * bindView shows "频道" for channel rows or "用户" for user rows, and it is hidden again when a
     * search returns nothing or the query is blanked.
     */
    private var titleList: TextView? = null

    /**
     * Fragment-scoped ViewModel that holds the category groups (topicDiscover) and the search
     * results (channelSearh). It is created on first use, which is the topicDiscover(true) call in
     * onCreate.
     */
    private val channelData by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }
    private val friendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }
    private val listItemAdapter by lazy {
        createListItemAdapter()
    }
    /**
     * Backing list handed to listItemAdapter. A search result clears it and refills it with users
     * only or with topics only.
     */
    private val channelAndUser by lazy {
        mutableListOf<Any>()
    }
    private val titleAdapter by lazy {
        createTitleAdapter()
    }
    /**
     * Adapter of the grouped channel list. The title click and scroll handlers search its mData
     * for strings equal to the category titles.
     */
    private val channelAdapter by lazy {
        ChannelAdapter(channelData, this)
    }
    /**
     * Index of the highlighted row in the title column. titleAdapter's bindView and updateTitleBg
     * read it. A title tap changes it, and so does scrolling the channel list onto a matching
     * string.
     */
    private var selectCategoryIndex = 0
    /**
     * Search field taken from the title bar in onTitleBarInited. Until then it is null, so the
     * list touch handlers skip their losePoint calls.
     */
    private var mCusEditText: CusEditText? = null
    /**
     * User whose follow button was tapped last. It is the same object as the list item, so the
     * result observers change that row's data when they update its isContact and remark.
     */
    private var lastUser: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts loading the categories before the observers below are registered. LiveData
        // delivers its latest value to an observer once the fragment becomes active, so a result
        // posted earlier is still received.
        channelData.topicDiscover(true)
        channelData.topicDiscover.observe(this, object : Observer<LiveResult<GroupResp>> {
            override fun onChanged(it: LiveResult<GroupResp>?) {
                if(it !=null){
                    if (it.data != null) {
                        // Collects the group names in response order. A null name stays in the
                        // list as a null entry, and titleAdapter's bindView sets no text for it.
                        val list=mutableListOf<String?>()
                        if(it.data !=null) {
                            val itList=it.data!!.groups
                            if (itList != null) {
                                for (item in itList) {
                                    list.add(item.name)
                                }
                            }
                            // Only a non-empty group list is passed to the channel adapter. An
                            // empty response still replaces the title column with an empty list
                            // but leaves the channel list unchanged.
                            if(it.data!!.groups.isNotNullAndEmpty()) {
                                channelAdapter.removeRepeatList(it.data!!.groups!!,channelData.isRefresh)
                             }
                            titleAdapter.data = list
                        }
                    } else if (it.error != null) {
                        createToast((it.error?.message.toString()))
                    }
                }
            }
        })

        channelData.channelSearh.observe(this, object : Observer<LiveResult<ChannelSearchResp>> {
            override fun onChanged(it: LiveResult<ChannelSearchResp>?) {
                if(it !=null){
                    if (it.data != null) {
                        // Shows the result list first; the branch below hides it again when both
                        // users and topics are empty.
                        requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list)?.visibility = View.VISIBLE
                        // Results become users only when no topics came back, and topics only when
                        // no users came back.
                        if(it.data?.users.isNotNullAndEmpty() && it.data!!.topics.isEmpty()){
                            channelAndUser.clear()
                            channelAndUser.addAll(it.data?.users!!)
                        }else if(it.data!!.topics.isNotNullAndEmpty() && it.data!!.users.isEmpty()){
                            channelAndUser.clear()
                            channelAndUser.addAll(it.data?.topics!!)
                        }else if(it.data!!.users.isNullOrEmpty() && it.data!!.topics.isNullOrEmpty()){
                            listItemAdapter.data?.clear()
                            requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list)?.visibility = View.GONE
                            titleList?.visibility = View.GONE
                        }
                        // linkLayout is hidden while channelAndUser has items and shown when it is
                        // empty.
                        if(channelAndUser.isNotNullAndEmpty()){
                            requireView().findViewById<RelativeLayout>(R.id.linkLayout).visibility= View.GONE
                        }else{
                            requireView().findViewById<RelativeLayout>(R.id.linkLayout).visibility= View.VISIBLE
                        }
                        listItemAdapter.data = channelAndUser
                    } else if (it.error != null) {
                        createToast((it.error?.message.toString()))
                    }
                }
            }
        })
        // Result of an unfollow request. The event is applied only when its friendUid matches
        // lastUser's uid: isContact and remark are copied onto lastUser. A DELETE action gives the
        // follow style (white text, blue button), and any other action gives the followed style.
        friendListVM.delFriendResult.observe(this, object : Observer<LiveResult<FriendChangeEvent>> {
            override fun onChanged(it: LiveResult<FriendChangeEvent>?) {
                if(it !=null){
                    if (it.data != null) {
                        if (lastUser != null) {
                            if (it.data?.friendUid == lastUser!!.uid) {
                                lastUser!!.isContact = it.data!!.isContact
                                lastUser!!.remark = it.data!!.remark
                                if (it.data!!.action == FriendChangeAction.DELETE) {
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "关注"
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.white))
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setBackgroundResource(R.drawable.bg_btn_blue)
                                } else {
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "已关注"
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.blue))
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                                }
                                // Rebinds every row, so bindView restyles each follow button from
                                // its user's isContact, including the updated lastUser.
                                listItemAdapter.notifyDataSetChanged()
                            }
                        }
                    } else if (it.error != null) {
                        createToast((it.error?.message.toString()))
                    }
                }
            }
        })
        // Same handling as the unfollow observer, but for follow requests. Here the ADD action
        // gives the followed style (blue text) and any other action gives the follow style.
        friendListVM.addFriend.observe(this, object : Observer<LiveResult<FriendChangeEvent>> {
            override fun onChanged(it: LiveResult<FriendChangeEvent>?) {
                if(it != null){
                    if (it.data != null) {
                        if (lastUser != null) {
                            if (it.data?.friendUid == lastUser!!.uid) {
                                lastUser!!.isContact = it.data!!.isContact
                                lastUser!!.remark = it.data!!.remark
                                if (it.data!!.action == FriendChangeAction.ADD) {
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "已关注"
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.blue))
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                                } else {
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.text = "关注"
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.white))
                                    requireView().findViewById<TextView>(R.id.tv_user_follow)?.setBackgroundResource(R.drawable.bg_btn_blue)
                                }
                                listItemAdapter.notifyDataSetChanged()
                            }
                        }
                    } else if (it.error != null) {
                        createToast((it.error?.message.toString()))
                    }
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(
            R.layout.channel_search,
            false,
            false,
            container
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inflates the header that contains titleList; it is attached to listItemAdapter further
        // down.
        val headView = addView(R.layout.channel_search_list_title)
        titleList = headView.findViewById<TextView>(R.id.tv_list_title)
        titleList?.visibility = View.GONE
        requireView().findViewById<TitanRecyclerView>(R.id.trvTitle).adapter= titleAdapter
        // Touching the title column calls losePoint on the search field. Returning false leaves
        // the event unconsumed, so the list still scrolls and receives clicks.
        requireView().findViewById<TitanRecyclerView>(R.id.trvTitle).setOnTouchListener(object : View.OnTouchListener
        {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                mCusEditText?.losePoint()
                return false
            }
        })
        // Highlights the tapped title and scrolls the channel list so the first mData element
        // equal to that title sits at the top. Because forEachIndexed is inline, the return leaves
        // onItemClick itself, so only the first match is used. Nothing scrolls when the title is
        // missing from mData.
        requireView().findViewById<TitanRecyclerView>(R.id.trvTitle).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(parent: RecyclerView?, itemView: View, position: Int, id: Long) {
                val str = titleAdapter.data[position]
                val rvManager = requireView().findViewById<TitanRecyclerView>(R.id.trvChannelItem).layoutManager as LinearLayoutManager
                val last = selectCategoryIndex
                selectCategoryIndex = position
                // Example: tapping position 3 while 1 was selected makes updateTitleBg(1) paint
                // row 1 bg_second and updateTitleBg(3) paint row 3 white. The order matters
                // because selectCategoryIndex must already hold 3.
                updateTitleBg(last)
                updateTitleBg(selectCategoryIndex)
                if(channelAdapter.mData.contains(str)){
                    channelAdapter.mData.forEachIndexed { index, any ->
                        if(any == str){
                            rvManager.scrollToPositionWithOffset(index,0)
                            return
                        }
                    }
                }
            }
        })

        requireView().findViewById<TitanRecyclerView>(R.id.trvChannelItem).adapter = channelAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.trvChannelItem).setOnTouchListener(object : View.OnTouchListener
        {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                mCusEditText?.losePoint()
                return false
            }
        })
        // Keeps the title column in step with scrolling. When the first visible channel item is a
        // String equal to a title, that title is scrolled to the top and highlighted. The loop
        // does not stop at a match, so with duplicate titles the last matching index ends up
        // selected.
        requireView().findViewById<TitanRecyclerView>(R.id.trvChannelItem).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val rvManager = recyclerView.layoutManager as LinearLayoutManager
                val titleManager = requireView().findViewById<TitanRecyclerView>(R.id.trvTitle).layoutManager as LinearLayoutManager
                val i = rvManager.findFirstVisibleItemPosition()
                if(i<channelAdapter.mData.size){
                    val str = channelAdapter.mData.get(i)
                    if(str is String){
                        titleAdapter.data.forEachIndexed { index, title ->
                            if(str == title){
                                titleManager.scrollToPositionWithOffset(index,0)
                                val last = selectCategoryIndex
                                selectCategoryIndex = index
                                updateTitleBg(last)
                                updateTitleBg(selectCategoryIndex)
                            }
                        }
                    }
                }
            }
        })
        requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list).adapter = listItemAdapter
        listItemAdapter.setHeaderView(headView)
        // Topic rows open ChannelClassificationFragment with the topic id as "item" and its name
        // as "title", using an empty string when the name is null. User rows open the user center
        // with the user and its userType.
        requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(parent: RecyclerView?, view:View, position: Int, id: Long) {
                val item = listItemAdapter.getItem(position)
                if (item is Topics) {
                    CommonFragmentActivity.Launcher(mActivity)
                        .setLong("item", item.id).setString("title",item.name ?: "")
                        .setFragmentCls(ChannelClassificationFragment::class.java)
                        .launch()
                } else if (item is User) {
                    UserCenterActivity.startActivity(mActivity,item,item.userType)
                }
            }
        })
    }

    /**
     * Builds the single-layout adapter for search results. Each row holds both a channel block and
     * a user block, and bindView shows one and hides the other by item type. bindView also sets
     * the header label and the list background, so the row bound last decides them.
     */
    private fun createListItemAdapter(): QuickAdapter<Any> {
        return object : QuickAdapter<Any>(R.layout.fragment_search_channel_user) {
            override fun bindView(holder: AutoViewHolder?, position: Int, item: Any?) {
                super.bindView(holder, position, item)
                if (item is Topics) {
                    titleList?.visibility = View.VISIBLE
                    titleList?.text = "频道"
                    requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list).setBackgroundColor(ContextCompat.getColor(
                        context!!,R.color.white))
                    val tvChannelName = holder?.get<TextView>(R.id.tv_channel_name)
                    val tvContentCount = holder?.get<TextView>(R.id.tv_channel_content_number)
                    val llSearchChannel = holder?.get<LinearLayout>(R.id.ll_search_channel)
                    llSearchChannel?.visibility = View.VISIBLE
                    val llSearchUser = holder?.get<RelativeLayout>(R.id.ll_search_user)
                    llSearchUser?.visibility = View.GONE
                    tvChannelName?.text = item.name
                    // Example: a blogCount of 12 gives "已产生12条内容".
                    tvContentCount?.text = "已产生" + item.blogCount + "条内容"
                } else if (item is User) {
                    val llSearchChannel = holder?.get<LinearLayout>(R.id.ll_search_channel)
                    llSearchChannel?.visibility = View.GONE
                    val llSearchUser = holder?.get<RelativeLayout>(R.id.ll_search_user)
                    llSearchUser?.visibility = View.VISIBLE
                    var tvUserName = holder?.get<TextView>(R.id.tv_user_name)
                    var tvUserFollow = holder?.get<TextView>(R.id.tv_user_follow)
                    val ivAvatar = holder?.get<UserAvatarView>(R.id.iv_avatar)
                    titleList?.visibility = View.VISIBLE
                    titleList?.text = "用户"
                    requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list).setBackgroundColor(ContextCompat.getColor(
                        context!!,R.color.bar_color))
                    // Hides the follow button on the signed-in user's own row, where uid equals
                    // FCAccount.mInstance.uid.
                    if (FCAccount.mInstance.uid == item.uid) {
                        tvUserFollow?.visibility = View.GONE
                    } else {
                        tvUserFollow?.visibility = View.VISIBLE
                    }
                    // Both branches set text, colour and background, because a recycled row may
                    // still carry the other state.
                    if (item.isContact) {
                        tvUserFollow?.text = "已关注"
                        tvUserFollow?.setTextColor(ContextCompat.getColor(context!!, R.color.blue))
                        tvUserFollow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                    } else {
                        tvUserFollow?.text = "关注"
                        tvUserFollow?.setTextColor(ContextCompat.getColor(holder!!.itemView.context, R.color.white))
                        tvUserFollow?.setBackgroundResource(R.drawable.bg_btn_blue)
                    }
                    tvUserName?.text = item.name
                    ivAvatar?.bindUser(item)
                    // Stores the tapped user in lastUser before sending the request, so the result
                    // observers can match the event's friendUid. A contact is unfollowed; anyone
                    // else is followed with their current remark. item.uid!! throws when the user
                    // has no uid.
                    tvUserFollow?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            lastUser = item
                            if (item.isContact) {
                                friendListVM.delFriend(item.uid!!)
                            } else {
                                friendListVM.addFriend(item.uid!!, item.remark)
                            }
                        }
                    })
                }
            }
        }
    }

    private fun createTitleAdapter(): QuickAdapter<String> {
        // Adapter for the category title column, starting with an empty list. The row at
        // selectCategoryIndex gets a white background and every other row gets bg_second.
        return object : QuickAdapter<String>(R.layout.fragment_channel_title_link_item, mutableListOf()) {
            override fun bindView(holder: AutoViewHolder?, position: Int, item: String?) {
                super.bindView(holder, position, item)
                if (item != null) {
                    holder?.getTextView(R.id.tvItemName)?.text = item
                    if (position == selectCategoryIndex) {
                        holder?.itemView?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                    } else {
                        holder?.itemView?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.bg_second))
                    }
                }
            }
        }
    }

    /**
     * Recolours one title row by comparing position with selectCategoryIndex, so callers must
     * update the index before calling. findViewByPosition returns null for a row that is not laid
     * out; that row is skipped here and styled later when bindView runs.
     */
    private fun updateTitleBg(position: Int) {
        val view = requireView().findViewById<TitanRecyclerView>(R.id.trvTitle).layoutManager?.findViewByPosition(position)
        if(position == selectCategoryIndex){
            view?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
        }else{
            view?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.bg_second))
        }
    }
    /**
     * Wires up the title bar's search field once the bar is built and keeps it in mCusEditText for
     * the list touch handlers.
     */
    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        mCusEditText = titleBar.mCusEditText
        mCusEditText?.setBackgroundResource(R.drawable.bg_search_title)
        titleBar.mCusEditText?.let { editText ->
            editText.setListener(object : CusEditText.CusEditListener {
                // Called by CusEditText with the current text. A non-blank value starts a search,
                // whose results arrive in the channelSearh observer. Empty or blank text clears
                // and hides the results and the header and shows linkLayout again.
                override fun afterTextChanged(editable: Editable?, value: String) {
                    editText.requestFocus()
                    editText.setFocusableInTouchMode(true)
                    editText.searchPoint()
                    if(value.isNotEmpty() && !value.isBlank()) {
                        channelData.channelSearch(value)
                    }else{
                        listItemAdapter.data?.clear()
                        requireView().findViewById<TitanRecyclerView>(R.id.trv_channel_search_list)?.visibility = View.GONE
                        titleList?.visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.linkLayout).visibility= View.VISIBLE
                    }
                }
            })
            // Also calls searchPoint on every plain text change, separately from the
            // CusEditListener callback above.
            editText.addTextChangedListener(object:SimpleTextWatcher(){
                override fun afterTextChanged(p0: Editable?) {
                    super.afterTextChanged(p0)
                    editText.searchPoint()
                }
            })
            // Clicking the field runs the same focus steps and searchPoint call as the listener
            // above does on each change.
            editText.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    editText.requestFocus()
                    editText.setFocusableInTouchMode(true)
                    editText.searchPoint()
                }
            })
        }
    }
}
