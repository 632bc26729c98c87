/*
 * Runs a one-to-one chat screen with a peer user. It reads the peer, an optional blog and two
 * flags from the launching intent, loads history through ChatMsgVM, and shows it in a
 * pull-to-refresh list backed by ChatMsgListAdapter. ChatVM supplies peer-side details: contact
 * state, forbid state, how many replies are needed before calling, and the peer's platform and
 * version. These details gate calls, revokes and the input bar. mChatInfoList is the list the
 * adapter shows; it is replaced or prepended as ChatMsgVM's LiveData emits, and sent messages are
 * appended. init() must run after imAuthor is set, both in onCreate and on a new intent.
 */
package com.jalbetra.finechat.message.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.utils.permission.RomUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.base.account.AppConfigManager
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.delegate.ChatEditDelegate
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.presenter.OnFailMsgClickListener
import com.jalbetra.finechat.message.presenter.OnItemDeleteListener
import com.jalbetra.finechat.message.remote.resp.UserReverseResp
import com.jalbetra.finechat.message.ui.view.ImBottomContainerView
import com.jalbetra.finechat.message.ui.view.MatchView
import com.jalbetra.finechat.message.vm.ChatMsgVM
import com.jalbetra.finechat.message.vm.ChatVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.publish.CheckBindPhone
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.jalbetra.finechat.user.vm.UserProfileVM
import com.jalbetra.finechat.widget.ScrollOverListView
import kotlinx.android.synthetic.main.activity_chat_detail.*

@SuppressLint("SetTextI18n")
class ChatDetailActivity : BaseActivity(),
    ImBottomContainerView.SendMsgListener,
    OnItemDeleteListener, OnFailMsgClickListener, ScrollOverListView.OnPullDownListener,
    ImBottomContainerView.OnScrollListener, ChatMsgVM.SendMsgCallback {


    // Intent extra keys shared by the launchers below and by the reads in onCreate, onNewIntent
    // and the blog property.
    companion object {

        const val EXTRA_AUTHOR = "author"
        const val EXTRA_BLOG = "blog"
        const val EXTRA_IS_MATCH = "isMatch"
        const val EXTRA_AUTO_KEYBOARD = "autoKeyBoard"

        /**
         * With an Activity, CheckBindPhone runs first and the chat opens only in its success
         * callback, so a failed check opens nothing; any other context launches at once.
         */
        fun startActivity(
            context: Context?,
            author: User,
            blog: Blog? = null,
            isMatch: Boolean = false,
            autoKeyBoard: Boolean = false
        ) {
            if (context is Activity) {
                CheckBindPhone.getInstance(context).checkBind(object : CheckBindPhone.CheckBindCallback {
                    override fun success() {
                        realStartActivity(context, author, blog, isMatch, autoKeyBoard)
                    }
                }
                )
            } else {
                realStartActivity(context, author, blog, isMatch, autoKeyBoard)
            }

        }

        private fun realStartActivity(context: Context?, author: User, blog: Blog?, isMatch: Boolean, autoKeyBoard: Boolean) {
            // A null context returns here, so no Intent is built and nothing is started.
            val intent = Intent(context ?: return, ChatDetailActivity::class.java)
            intent.putExtra(EXTRA_AUTHOR, author)
            // The blog extra is added only when present; without it the blog property resolves to
            // null.
            if (blog != null) {
                intent.putExtra(EXTRA_BLOG, blog)
            }
            intent.putExtra(EXTRA_IS_MATCH, isMatch)
            intent.putExtra(EXTRA_AUTO_KEYBOARD, autoKeyBoard)
            context?.startActivity(intent)
        }

        /**
         * Starts an activity of type T with no extras, from an Activity or (below) from a
         * BaseFragment.
         */
        inline fun <reified T : Activity> Activity.startActivity() {
            startActivity(Intent(this, T::class.java))
        }

        inline fun <reified T : BaseFragment> BaseFragment.startActivity(context: Context?) {
            startActivity(Intent(context, T::class.java))
        }
    }


    // Peer user: read from the intent, then patched in place by ChatVM results, so the adapter and
    // title bar see the updates.
    private var imAuthor: User? = null
    private var isMatch = false
    private var matchView: MatchView? = null
    private var remark: String? = null
    private var userReverseData: UserReverseResp? = null
    private var inputKeyBoard: InputMethodManager? = null
    private var mIsSendCall: Boolean = false//是否可以发送视频通话
    private var recMsgNeedForRtc: Int = 10//对方回复我多少条之后 我才能发起语音
    // Number shown in the blocked-call toast; calcCallState sets it to -1 when calls are allowed
    // and to recMsgNeedForRtc otherwise.
    private var mSendCallNum: Int = 0
    private var isNetMsgValidate: Boolean = false//服务端信息报文是否解析
    private var canCall: Boolean = false
    private var forbidCheck: Boolean? = null
    private var forbidMessage: String? = null
    private var chatEditDelegate = ChatEditDelegate(this)

    // Returns true and shows a toast while the account's mute is still running;
    // DateUtils.getDiffTime gives the remaining time as text, and the zero-seconds text counts as
    // expired. With no mute record the result is false.
    private fun isNoSpeaking(): Boolean {
        var b = false
        FCAccount.mInstance.curAccount?.noSpeaking?.also {
            val diffTime = DateUtils.getDiffTime(it.startAt, it.duration)
            if (diffTime != "0秒") {
                createToast("你已被禁言,将在${diffTime}后解除禁言")
                b = true
            }
        }
        return b
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        // An empty notiConversationList yields no last message.
        // When the last message is the unmute notice, the profile is reloaded so the account's
        // noSpeaking state is refreshed.
        val lastMessage = (imConversationManager.notiConversationList.lastOrNull() as? IMConversation)?.lastMessage()
        if (lastMessage != null && lastMessage.text.contains("系统已对你解除禁言", ignoreCase = true)) {
            mProfileVM.getUserData()
        }
        chatMsgVM.loadHistoryMessages()
        imAuthor = intent.getParcelableExtra(EXTRA_AUTHOR)
        isMatch = intent.getBooleanExtra(EXTRA_IS_MATCH, false)
        mAdapter.setList(mChatInfoList)
        chatMsgVM.setSendMsgCallback(this)
        inputKeyBoard = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        init()
        // Only a successful response changes state. It caches the response, which onRevokeMsg and
        // startCall read later, copies contact, platform, version and remark onto imAuthor,
        // recomputes call gating and pushes the forbid state to the input bar. A null or failed
        // response leaves userReverseData null, so onRevokeMsg returns without doing anything.
        chatVM.userReverseResult.observe(this, Observer {
            if (it != null && it.error == null) {
                userReverseData = it.data
                isNetMsgValidate = true
                recMsgNeedForRtc = it.data!!.recMsgNeedForRtc
                remark = it.data!!.remarkForMe
                forbidMessage = it.data!!.forbidMsg
                forbidCheck = it.data!!.forbid
                this.imAuthor?.isContact = it.data!!.isContact
                actionManager.updateAuthor(it.data!!.isContact)
                imAuthor?.platform = it.data!!.platform
                imAuthor?.appVersion = it.data!!.appVersion
                imAuthor?.remarkForMe = it.data!!.remarkForMe
                // The keyboard is closed when the peer has blacklisted the user.
                if (it.data!!.isBlackMe) {
                    SystemUtils.hideKeyboard(this@ChatDetailActivity, chatBottomBar)
                }

                canCall = it.data!!.isContact
                // Rerun because recMsgNeedForRtc has just been replaced by the server value.
                calcCallState()

                // A null forbid message is passed on as empty text.
                chatBottomBar.setForbidCheck(it.data!!.forbid, it.data!!.forbidMsg ?: "")
            }

        }
        )

        // An existing mute is applied to the input bar at start, before any user action.
        if (FCAccount.mInstance.curAccount != null && FCAccount.mInstance.curAccount!!.noSpeaking != null) {
            chatBottomBar.setNoSpeaking(FCAccount.mInstance.curAccount!!.noSpeaking!!)
        }

        LiveEventBus.get<Any>("EVENT_MESSAGE_REFRESH").post("EVENT_MESSAGE_REFRESH")

        // Any EVENT_SEND_MSG_EVENT posted while this activity is alive makes ChatMsgVM refresh the
        // messages.
        LiveEventBus.get<Any>("EVENT_SEND_MSG_EVENT").observe(this, { chatMsgVM.onRefreshMsgs() })
        if (backLayout != null) {
            backLayout.setOnClickListener { hideMsgIputKeyboard();finish() }
        }

        // The call buttons are shown and wired only when RTC is enabled in app config; otherwise
        // they are left as the layout sets them.
        if (AppConfigManager.isRtcEnable()) {
            ivChatVideo.visibility = View.VISIBLE
            ivChatAudio.visibility = View.VISIBLE
            if (ivChatVideo != null)
                ivChatVideo.setOnClickListener { startCall(true) }
            if (ivChatAudio != null)
                ivChatAudio.setOnClickListener { startCall(false) }
        }

        if (ivChatMore != null) {
            ivChatMore.setOnClickListener {
                // The actions menu needs a network connection; offline, a tap only shows a toast.
                if (!NetworkUtils.isConnected()) {
                    runOnUiThread { createToast("没有网络连接") }
                    return@setOnClickListener
                }
                actionManager.showActions()
            }
        }

        // msgData replaces the whole list, while loadMoreData carries older pages that onMessages
        // puts in front.
        chatMsgVM.msgData.observe(this, Observer { list -> if (list != null) onMessages(list, false) })
        chatMsgVM.loadMoreData.observe(this, Observer { list -> if (list != null) onMessages(list, true) })
        // The deleted message object is removed from the shown list and the list is redrawn.
        chatMsgVM.deleteData.observe(this, Observer { msg ->
            msg?.also {
                mChatInfoList.remove(msg)
                mAdapter.notifyDataSetChanged()
            }
        })
        chatMsgVM.msgChangeData.observe(this, Observer { mAdapter.notifyDataSetChanged() })
        // A successful revoke only redraws the list; an error shows its message as a toast.
        chatMsgVM.revokeData.observe(this, Observer { response ->
            if (response != null && response.error == null) {
                mAdapter.notifyDataSetChanged()
            } else if (response?.error != null) {
                createToast(response.error.message)
            }
        })
        // Friend details are applied only when their uid matches the current peer, so a response
        // for an earlier peer after onNewIntent is ignored.
        chatVM.getFriendResult.observe(this, Observer observer@{
            if (it == null || it.error != null) {
                return@observer
            }
            if ((this.imAuthor != null) && (it.data.uid == this.imAuthor!!.uid)) {
                this.imAuthor!!.run {
                    name = it.data.name
                    remark = it.data.remark
                    img = it.data.img
                    createTime = it.data.createTime
                }
                mAdapter.notifyDataSetChanged()
                initTitleBar()
            }
        } )


        // A drag in either direction closes the keyboard and bottom panels and drops input focus.
        chatDetailLv?.setOnMoveTouchListener(object : ScrollOverListView.OnMoveTouchListener {
            override fun onMoveUp() {
                initBottomView()
                chatBottomBar.losePoint()
            }

            override fun onMoveDown() {
                this@ChatDetailActivity.initBottomView()
                this@ChatDetailActivity.chatBottomBar.losePoint()
            }
        }
        )

        chatDetailLv?.setShowHeader()
        // With TRANSCRIPT_MODE_NORMAL the list follows new rows only when it is already scrolled
        // to the bottom.
        chatDetailLv?.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL)
        chatDetailLv?.setAdapter(mAdapter)
        // Pulling down calls onRefresh, which asks for an older history page.
        chatDetailLv?.setOnPullDownListener(this)

        mAdapter.also {
            it.setOnFailMsgClickListener(this)
            it.setOnChatMsgLongClickListener(this)
        }

        chatBottomBar.setOnSendMsgListener(this)
        chatBottomBar.setOnScrollListener(this)
        // For a chat opened from a match, a MatchView header is shown until the first message is
        // sent (see customStr); imAuthor!! requires the author extra to be present.
        if (isMatch) {
            matchView = MatchView(this)
            matchView!!.bindUser(imAuthor!!)
            matchView!!.addTime()
            chatDetailLv.addHeaderView(matchView)
        }
        if (intent.getBooleanExtra(EXTRA_AUTO_KEYBOARD, false)) {
            // Focus is given after 200 ms unless the peer response says an ad is shown; if that
            // response has not arrived within 200 ms, focus is given anyway.
            chatBottomBar.postDelayed({
                if (userReverseData?.showAd == true) {
                    return@postDelayed
                }
                chatBottomBar.searchPoint()
            }, 200)
        }

        // Other components can ask for input focus by posting EVENT_CHAT_SHOW_KEY_BOARD.
        LiveEventBus.get<Any>("EVENT_CHAT_SHOW_KEY_BOARD").observe(this, {
            chatBottomBar.searchPoint()
        })
        chatEditDelegate?.onCreate()

        // The input bar gets the same activity-scoped ChatMsgVM that the list uses.
        chatBottomBar.setChatMsgVM(chatMsgVM)
    }

    // The input bar's send callbacks forward to ChatMsgVM, reading customStr once per send.
    override fun sendImageMsg(filePath: String) {
        chatMsgVM!!.sendImgMsg(filePath, customStr)
    }

    override fun sendTextMsg(text: String) {
        chatMsgVM!!.sendTextMsg(text, customStr)
    }

    // Returns "match" for the first message sent after a match and null after that. Reading it
    // clears isMatch and removes the match header, so it must be read only when a message is
    // really sent. Example: in a match chat the first text carries "match" and the second carries
    // null.
    private val customStr: String?
        get() {
            if (isMatch) {
                isMatch = false
                if (matchView != null) {
                    chatDetailLv!!.removeHeaderView(matchView)
                }
                return "match"
            }
            return null
        }

    override fun sendVoice(filePath: String, duration: Int) {
        chatMsgVM!!.sendSoundMsg(filePath, duration, customStr)
    }

    // SendMsgCallback from ChatMsgVM: the sent message is appended at the end, the list jumps to
    // the bottom, and the delegate records the send time.
    override fun onSendMsg(msg: IMMessage) {
        mChatInfoList.add(msg)
        mAdapter.notifyDataSetChanged()
        listScrollBottom()
        chatEditDelegate?.updateSendMsgTime()
    }

    override fun sendVideoMsg(videoPath: String) {
        // createVideoMsg throws when the video can't be read; the user is told instead of a crash.
        try {
            chatMsgVM!!.sendVideoMsg(videoPath, customStr)
        } catch (e: Exception) {
            createToast(e.message)
        }
    }

    // Blog comments skip customStr, so they do not use up the match flag or remove the header.
    override fun sendCommentMsg(text: String, bid: Long) {
        chatMsgVM!!.sendComment(text, bid)
    }

    // On reuse with a new intent, the peer and the blog comment context are read again and init()
    // reruns. An exception while reading extras is only logged, and init still runs with whatever
    // was read.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        var blog: Blog? = null
        try {
            blog = intent.getParcelableExtra(EXTRA_BLOG)
            imAuthor = intent.getParcelableExtra(EXTRA_AUTHOR)
            if (blog != null) {
                chatBottomBar.setCommentInfo(blog)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded so the input bar can handle media it asked other activities for.
        chatBottomBar.onActivityResult(requestCode, resultCode, data)
    }

    // While a load is already running the pull just ends; otherwise another history page is
    // requested, and it arrives through loadMoreData.
    override fun onRefresh() {
        chatDetailLv!!.refreshComplete()
        if (chatMsgVM.isLoading) {
            chatDetailLv!!.refreshComplete()
        } else {
            chatMsgVM!!.loadHistoryMessages()
        }
    }

    override fun onMore() {}
    override fun shouldShowMessageTip(): Boolean {
        return false
    }

    override fun shouldRemoveMessageTip(): Boolean {
        // While this screen is resumed, message tips are always removed; otherwise the base class
        // decides.
        return if (isResume) true else super.shouldRemoveMessageTip()
    }

    override fun onResume() {
        super.onResume()
        // The conversation manager's message tip is cleared on resume, and again on destroy.
        TIMControl.mConversationMgr.notifyMessageTip(null)
    }

    override fun onPause() {
        super.onPause()
        AudioSamplePlayer.getInstance().stop()
        // Pausing stops audio playback, marks the chat's messages read and lets the delegate save
        // its state.
        chatMsgVM.readMessage()
        chatEditDelegate?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        chatMsgVM.destroy()
        chatEditDelegate?.onDestroy()
        TIMControl.mConversationMgr.notifyMessageTip(null)
    }

    // Binds the current imAuthor to the adapter, ChatMsgVM, the ChatVM peer fetch, the action
    // manager and the input bar. The !! on uid requires the peer to have one. With no peer only
    // the refresh runs.
    private fun init() {
        if (imAuthor != null) {
            mAdapter.toUser = imAuthor
            chatMsgVM.resetUser(imAuthor!!)
            chatVM.getUser(imAuthor!!.uid!!)
            actionManager.setCurrentImUid(imAuthor!!.uid)
            actionManager.setImAuthor(imAuthor)
            actionManager.init()
            Log.i("ChatDetail", "聊天详情中初始化消息: imAuthor: $imAuthor : ${imAuthor}")
            // A chat with one's own uid finishes, but the remaining steps of init still run on
            // this instance.
            if (imAuthor!!.uid == FCAccount.mInstance.uid) {
                finish()
            } else {
                initTitleBar()
            }
            // system accounts get no "more" menu
            ivChatMore.visibility =
                    if (imAuthor!!.uid != "10000000000" && imAuthor!!.uid != "10000000001")
                        View.VISIBLE else View.GONE
            chatBottomBar.setToUserInfo(imAuthor!!)

            if (blog != null) {
                chatBottomBar.setCommentInfo(blog!!)
            }
        }
        // The message refresh runs whether or not a peer was bound.
        chatMsgVM.onRefreshMsgs()
    }

    private val imConversationManager by lazy { TIMControl.mConversationMgr }

    // Messages in display order, oldest first: history pages go in at index 0 and sent messages at
    // the end.
    private var mChatInfoList: MutableList<IMMessage> = ArrayList()
    private val mAdapter by lazy {
        ChatMsgListAdapter(this, chatMsgVM)
    }


    // With peerEdit true, the typing indicator replaces name, distance and tag. With false, it
    // shows remark-or-name, the distance when non-empty, and the tag; imAuthor!! requires a peer.
    fun initTitleBar(peerEdit: Boolean = false) {

        if (peerEdit) {
            tvInputIng.visibility = View.VISIBLE
            tvName.visibility = View.GONE
            tvDis.visibility = View.GONE
            tvNameTag.visibility = View.GONE
        } else {
            tvInputIng.visibility = View.GONE
            tvName.visibility = View.VISIBLE
            tvName.text = imAuthor?.remarkOrName

            if (imAuthor?.disStr.isNullOrEmpty().not()) {
                tvDis.visibility = View.VISIBLE
                tvDis.text = imAuthor?.disStr
            }

            tvNameTag.visibility = if (imAuthor!!.tag == null) View.GONE else View.VISIBLE
            if (imAuthor!!.tag != null)
                tvNameTag.setCusTag(imAuthor!!.tag!!)
        }
    }

    // Both ViewModels are scoped to this activity and created on first use; chatMsgVM is shared
    // with the adapter and the input bar.
    val chatVM by lazy {
        ViewModelProviders.of(this).get(ChatVM::class.java)
    }

    val chatMsgVM by lazy {
        ViewModelProviders.of(this).get(ChatMsgVM::class.java)
    }

    private fun initBottomView() {
        chatBottomBar.hideMsgIputKeyboard()
        chatBottomBar.initBottomView()
    }

    // The adapter's position indexes mChatInfoList directly.
    override fun onDeleteMsg(position: Int) {
        val chatMsgInfo = mChatInfoList[position]
        chatMsgVM!!.deleteMsg(chatMsgInfo)
    }

    // Revoking needs the peer response to have loaded and the peer app to pass isIOSGT or
    // isAndroidGT against fixed versions; otherwise a not-supported toast is shown. Before the
    // response arrives it returns silently.
    override fun onRevokeMsg(position: Int) {
        val chatMsg = mChatInfoList[position]
        val data = userReverseData ?: return
        if (!data.isIOSGT("1.6.5") && !data.isAndroidGT("1.1.4")) {
            this@ChatDetailActivity.runOnUiThread { createToast(getString(R.string.chat_revoke_not_support)) }
            return
        }
        chatMsgVM!!.revokeMsg(chatMsg)
    }

    override fun onSendFailMsg(position: Int) {
        val chatMsgInfo = mChatInfoList[position]
        val options = listOf(
                getString(R.string.action_report_restart),
                getString(R.string.action_delete_message)
        )
        val colors = listOf(
                R.color.blue,
                R.color.red
        )
        // The tapped item is matched by its string: the first resends the failed message and the
        // second deletes it.
        DialogView.createList(this, options, colors)
            .setOnItemListener { parent, view, position, id ->
                val action = options[position]
                if (action == getString(R.string.action_report_restart)) {
                    chatMsgVM!!.sendMsgAgain(chatMsgInfo)
                } else if (action == getString(R.string.action_delete_message)) {
                    chatMsgVM.deleteMsg(chatMsgInfo)
                }
            }
            .show()
    }


    // Evaluated once, from the launching intent's extras; a missing or non-Blog value gives null.
    private val blog by lazy {
        val blog = intent?.extras?.get(EXTRA_BLOG)
        if (blog is Blog) {
            blog
        } else {
            null
        }
    }


    override fun listScrollBottom() {

        // Selects the last row; count includes header rows such as the match header.
        chatDetailLv!!.setSelection(chatDetailLv!!.count - 1)
    }

    // With loadMore false, the list is replaced; with true, the page goes in front. When the list
    // holds exactly one message, any equal message in the page is removed from the list first, so
    // it is not shown twice.
    fun onMessages(msgs: List<IMMessage>, loadMore: Boolean) {
        chatDetailLv!!.refreshComplete()
        // Row count before the update; after a prepend, new count minus this count is the number
        // of rows added. Example: 20 rows plus 15 older messages gives 35, so row 15 is selected,
        // which is the row that was first before.
        val count = chatDetailLv!!.count
        LiveEventBus.get<Any>("EVENT_CHAT_READ").post("EVENT_CHAT_READ")
        if (loadMore) {
            if (mChatInfoList.size == 1) {
                for (msg in msgs) {
                    if (mChatInfoList.contains(msg)) {
                        mChatInfoList.remove(msg)
                    }
                }
            }
            mChatInfoList.addAll(0, msgs)
        } else {
            mChatInfoList.clear()
            mAdapter.clean()
            mChatInfoList.addAll(msgs)
        }
        // Call gating depends on how many received messages are loaded, so it is recomputed on
        // every update.
        calcCallState()
        mAdapter.notifyDataSetChanged()
        if (Utils.isEmpty(mChatInfoList)) {
            return
        }
        // No scrolling when the list has at most one row.
        if (chatDetailLv!!.count > 1) {
            if (loadMore) {
                val position = chatDetailLv.count - count
                chatDetailLv!!.setSelection(
                        if (position >= 0 && position < chatDetailLv.count) position else 0
                )
            } else {
                listScrollBottom()
            }
        }
    }

    // Counts loaded messages not sent by the user; calls are allowed once that count reaches
    // recMsgNeedForRtc, or when the threshold is zero or less. Example: threshold 10 with 7
    // received blocks calls and sets mSendCallNum to 10; with 10 received, calls are allowed and
    // it is -1.
    private fun calcCallState() {
        if (recMsgNeedForRtc == 0) {
            mIsSendCall = true
            mSendCallNum = -1
        } else {
            var mRecMsgNum = 0
            for (chatMsgInfo in mChatInfoList) {
                if (!chatMsgInfo.isSelf) {
                    mRecMsgNum++
                }
            }
            if (mRecMsgNum >= recMsgNeedForRtc || recMsgNeedForRtc <= 0) {
                //不禁止
                mIsSendCall = true
                mSendCallNum = -1
            } else {
                mIsSendCall = false
                mSendCallNum = recMsgNeedForRtc
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving with back releases the audio player's wake registration.
        AudioSamplePlayer.getInstance().unRegisterWake(true)
        LogUtils.i("sF: " + SystemUtils.isLiveActivity(MainActivity::class.java))
    }

    private val mProfileVM by lazy { ViewModelProviders.of(this).get(UserProfileVM::class.java) }

    // Checks run in order, and each failure returns with no call: an active chat ad (silent), the
    // user's own mute, a mute notice in the last conversation, too few replies, and an account
    // ban. Then the call needs permissions. On MIUI, a video call also needs background start, or
    // the explanation dialog opens instead.
    fun startCall(video: Boolean) {
        if ((userReverseData?.showAd == true) && ADConfigManager.chatAd != null) {
            return
        }
        if (isNoSpeaking()) {
            return
        }
        (imConversationManager.notiConversationList.lastOrNull() as? IMConversation)?.lastMessage()?.also {
            if (it.text.contains("你已被禁言", ignoreCase = true)) {
                return
            }
        }

        if (!mIsSendCall) {
            createToast("对方回复你${mSendCallNum}条消息之后才能进行音视频通话")
            return
        }
        if (FCAccount.instance.checkBanned(this, R.string.banned_tip_title_msg)) return
        hideMsgIputKeyboard()
        val permissionUtils = if (video) {
            if (RomUtils.isMiuiRom() && !SystemUtils.canBackgroundStart(mContext)) {
                showPermissionDialog(mContext)
                return
            }
            PermissionUtils.permission(Manifest.permission_group.CAMERA, Manifest.permission_group.MICROPHONE)
        } else {
            PermissionUtils.permission(Manifest.permission_group.MICROPHONE)
        }
        // VideoChatActivity starts with the peer and call type only inside onGranted.
        permissionUtils.callback(object : PermissionUtils.AutoTipCallback(mContext) {
            override fun onGranted(permissionsGranted: List<String>) {
                val start = Intent(mContext, VideoChatActivity::class.java)
                start.putExtra("user", imAuthor)
                start.putExtra("callType", if (video) "video" else "audio")
                VideoChatActivity.start(start)
            }
        }).request(this)
    }

    // Does nothing when the window's soft input mode is the hidden state or no view has focus,
    // since the focused view's window token is needed; mContext must be an Activity.
    fun hideMsgIputKeyboard() {
        val window = (mContext as Activity).window
        if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            val currentFocus = (mContext as Activity).currentFocus
            if (currentFocus != null) {
                inputKeyBoard?.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    // Created on first use; init and the actions button share this instance.
    val actionManager by lazy { ChatDetailActionManager(this) }

    // Dismissing with back does nothing; confirming calls SystemUtils.applyCommonPermission with
    // this context.
    fun showPermissionDialog(activity: Context) {
        DialogView.create(activity).setTitles("权限未获取")
                .setContent("您的手机没有授权come获取权限，应用退出到后台无法即时收到视频通话  \n 1.后台弹出界面\n2.锁屏显示")
                .setOnlySure("确认")
                .setListener { back, s ->
                    if (back) {
                        return@setListener
                    }
                    SystemUtils.applyCommonPermission(mContext)
                }
                .show()
    }

}
