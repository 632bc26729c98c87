/*
 * A chat input bar that gathers text, emoji, hold-to-talk voice, and picked or captured media, and
 * hands each finished message to the host's SendMsgListener. Every send path runs ban checks
 * first. These are the timed NoSpeaking window, the last message of the last notification
 * conversation, and the account's banned state. The emoji and voice panels take turns with the
 * soft keyboard by switching the host Activity window's soft input mode, with a 200 ms delay when
 * a panel closes. setChatMsgVM must be called before text is sent, because sendInputTextMsg reads
 * the lateinit chatMsgVM. mContext is cast to Activity or BaseActivity in several paths, so the
 * view needs an activity context.
 */
package com.jalbetra.finechat.message.ui.view

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.KeyboardUtils
import com.ralrafen.Matisse
import com.ralrafen.MimeType
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.entity.IncapableCause
import com.ralrafen.entity.Item
import com.ralrafen.filter.Filter
import com.ralrafen.utils.Platform
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.widget.EmojisHeloper
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.adapter.EmojiAdapter
import com.jalbetra.finechat.message.manager.IMConversationManager
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.vm.ChatMsgVM
import com.jalbetra.finechat.mine.model.NoSpeaking
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.publish.audio.AudioRecorder
import com.jalbetra.finechat.publish.audio.AudioRecorderException
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import java.io.File

/**
 * Serves as click and touch listener for its own child views and as the AudioRecorder status
 * listener; of the recorder callbacks, only onMaxDurationReached has a body.
 */
class ImBottomContainerView : LinearLayout, View.OnClickListener, View.OnTouchListener,
 AudioRecorder.OnAudioStatusUpdateListener {
    /**
     * Stored by init and later cast to Activity or BaseActivity for window, focus and permission
     * work.
     */
    private var mContext: Context? = null
    internal var mInputEdit: CusEditText? = null // 输入框
    private var mEmojLayout: RelativeLayout? = null
    private var mVoiceLayout: RelativeLayout? = null
    private var mEmojBtn: ImageView? = null // 表情图标
    private var mPicAddBtn: ImageView? = null // 照片图标
    private var mEmojViewPager: ViewPager? = null
    private var picPath: Uri? = null
    private var mListener: SendMsgListener? = null
    private var isShow = true
    private var animationBig: Animation? = null
    private var animationLitte: Animation? = null
    private val emojiAdapters: MutableList<EmojiAdapter> by lazy { ArrayList<EmojiAdapter>() }
    private var inputKeyBoard: InputMethodManager? = null
    private var mToUserInfo: User? = null
    /**
     * While true, onClick shows forbidMessage and returns before any branch, so every click routed
     * through onClick is ignored.
     */
    private var forbidCheck: Boolean = false // true:开启禁言检查
    private val imConversationManager: IMConversationManager by lazy { TIMControl.mConversationMgr }
    private var forbidMessage: String = ""// 禁言提示内容
    private var mVoiceTv: ImageView? = null
    private var mVoiceSendIv: ImageView? = null
    /**
     * True from ACTION_DOWN on the voice button until ACTION_UP, ACTION_CANCEL or the recorder's
     * maximum duration; updateVoiceView reads it to choose between starting and stopping a
     * recording.
     */
    private var isHoldVoiceBtn: Boolean = false
    private var audioCancelPopwindow: AudioCancelPopwindow? = null // 录音取消弹出窗
    /**
     * Set during ACTION_MOVE when the finger is outside the button; on release it makes
     * updateVoiceView cancel the recording instead of sending it.
     */
    private var isToCancel: Boolean = false // 是否是取消录制的标志
    /**
     * Read by sendInputTextMsg; sending text before setChatMsgVM throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatMsgVM: ChatMsgVM
    /**
     * The emoji button clears this before requesting focus so the focus listener skips opening the
     * keyboard; the listener sets it back to true after each focus change.
     */
    private var showKeyBoardAfterFocus = true
    private var mNoSpeaking: NoSpeaking? = null // 被禁言的信息
    private var mChatCommentView: BottomCommentView? = null
    private var mScrollListener: OnScrollListener? = null
    private var mEditListener: OnEditListener? = null
    /**
     * When non-null, the next text is sent through sendCommentMsg with this blog's id, and then
     * the reference is cleared.
     */
    private var commentBlog: Blog? = null
    /**
     * Written by sendVoiceStart and handed to sendVoice by sendVoiceEnd, so it always names the
     * most recently started recording.
     */
    private var recordFilePath: String = ""
    private val audioRecorder: AudioRecorder by lazy { AudioRecorder() }
    private var mFocusListener: OnFocusChangeListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
     context,
     attrs,
     defStyleAttr
    ) {
        init(context)
    }

    /**
     * Returns true only while a NoSpeaking record exists and DateUtils.getDiffTime gives something
     * other than "0秒". That same string is placed in the toast, so callers can simply return.
     */
    private fun isNoSpeaking(): Boolean {
        if (mNoSpeaking != null) {
            val time = DateUtils.getDiffTime(mNoSpeaking!!.startAt, mNoSpeaking!!.duration.toLong())
            if (time != "0秒") {
                createToast("你已被禁言,将在${time}后解除禁言")
                return true
            }
        }
        return false
    }

    /**
     * Requires the view's context to be an Activity; with any other context the cast throws.
     */
    private fun activityWindow(): Window {
        return (mContext as Activity).window
    }

    fun setNoSpeaking(noSpeaking: NoSpeaking) {
        mNoSpeaking = noSpeaking
    }

    fun setOnSendMsgListener(listener: SendMsgListener) {
        this.mListener = listener
    }

    fun setOnFocusListener(listener: OnFocusChangeListener) {
        mFocusListener = listener
    }

    fun setOnEditListener(listener: OnEditListener) {
        mEditListener = listener
    }

    fun getEditText(): CusEditText? {
        return mInputEdit
    }

    /**
     * Loads the send-button animations, inflates the layout into this view, looks up the children
     * and then wires listeners. Because the listeners touch the views found here, the lookups must
     * come first.
     */
    private fun init(context: Context) {
        mContext = context
        animationBig = AnimationUtils.loadAnimation(context, R.anim.audio_send_button)
        animationLitte = AnimationUtils.loadAnimation(context, R.anim.audio_send_button_litte)
        LayoutInflater.from(context.applicationContext)
         .inflate(R.layout.include_im_bottom_container_view, this)
        mChatCommentView = findViewById(R.id.chat_comment_view)
        mEmojLayout = findViewById(R.id.ll_emojis)
        mVoiceLayout = findViewById(R.id.rl_voice)
        mEmojBtn = findViewById(R.id.ivFace)
        mPicAddBtn = findViewById(R.id.ivSelectImg)
        mInputEdit = findViewById(R.id.et_msg_input)
        mVoiceTv = findViewById(R.id.tv_chat_voice)
        mVoiceSendIv = findViewById(R.id.iv_voice)
        mEmojViewPager = findViewById(R.id.v_emoj_view_pager)
        // Kept for hideMsgIputKeyboard.
        inputKeyBoard = mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The send button runs the timed ban, the last-message ban phrase and the account ban
        // checks in that order before sending what is typed.
        findViewById<TextView>(R.id.tvSend)?.apply {
            setOnClickListener {
                if (isNoSpeaking()) {
                    return@setOnClickListener
                }
                // Besides the timed ban, sending is refused when the last message of the last
                // entry in notiConversationList contains the ban phrase. An empty list skips this
                // check. The same check is repeated before every send path.
                val iMessage =
                 (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
                if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
                    createToast("你已被禁言")
                    return@setOnClickListener
                }
                if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
                    return@setOnClickListener
                }
                // Closes the voice panel before sending; the emoji panel is left as it is on this
                // path.
                mVoiceLayout?.visibility = View.GONE
                sendInputTextMsg(context)
            }
        }
        // Turning off horizontal scrolling and allowing unlimited lines lets long input wrap and
        // grow in height instead of scrolling sideways.
        mInputEdit?.setHorizontallyScrolling(false)
        mInputEdit?.maxLines = Integer.MAX_VALUE

        // Swaps the send button between its filled style with white text and its white style with
        // black text, depending on whether the field is empty.
        mInputEdit?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    findViewById<TextView>(R.id.tvSend).setBackgroundResource(R.drawable.bg_flow_round_style)
                    findViewById<TextView>(R.id.tvSend).setTextColor(ContextCompat.getColor(context, R.color.white))
                } else {
                    findViewById<TextView>(R.id.tvSend).setBackgroundResource(R.drawable.bg_flow_round_white_style)
                    findViewById<TextView>(R.id.tvSend).setTextColor(ContextCompat.getColor(context, R.color.black))
                }
            }

            override fun beforeTextChanged(
             s: CharSequence?,
             start: Int,
             count: Int,
             after: Int,
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // onEditing fires for every change that leaves text in the field; clearing the
                // field does not fire it.
                if (s.isNotEmpty()) {
                    mEditListener?.onEditing()
                }
            }
        })

        mInputEdit?.apply {
            // If focus is gained while the account is banned, the listener returns at once, so
            // showKeyBoardAfterFocus is not reset and neither mEditListener nor mFocusListener
            // hears of that focus change.
            onFocusChangeListener = OnFocusChangeListener { view, b ->
                if (b) {
                    if (FCAccount.getInstance()
                         .checkBanned(context, R.string.banned_tip_title_msg)
                    ) {
                        return@OnFocusChangeListener
                    }
                }
                if (b) {
                    // When focus is gained, the list scrolls to the bottom and any open panel is
                    // closed. The keyboard then opens unless the emoji button asked to suppress
                    // it.
                    mScrollListener?.listScrollBottom()
                    hideEmotionAndVoice()
                    if (showKeyBoardAfterFocus) {
                        KeyboardUtils.showSoftInput(mInputEdit!!)
                    }
                }
                showKeyBoardAfterFocus = true

                if (b) {
                    mEditListener?.onStartEdit()
                } else {
                    mEditListener?.onEndEdit()

                }
                mFocusListener?.onFocusChange(view, b)
            }
        }


        // Handles both IME_ACTION_SEND and any Enter key event. It returns true in every case, so
        // the editor never performs its default action for these.
        mInputEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
             v: TextView,
             actionId: Int,
             event: KeyEvent?,
            ): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                 event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                ) {
                    if (isNoSpeaking()) {
                        return true
                    }
                    if (FCAccount.getInstance()
                         .checkBanned(context, R.string.banned_tip_title_msg)
                    ) {
                        return true
                    }
                    val iMessage =
                     (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
                    if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
                        createToast("你已被禁言")
                        return true
                    }
                    // Closes both panels before sending so the bar goes back to its plain text
                    // state.
                    mEmojLayout?.visibility = View.GONE
                    mVoiceLayout?.visibility = View.GONE
                    isShow = true
                    sendInputTextMsg(context)
                }
                return true
            }
        })

        // An account already banned when the view is built gets a non-focusable input field, so
        // tapping it cannot raise the keyboard.
        if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg, false)) {
            mInputEdit?.isFocusable = false
        }

        // Sets the emoji panel height to the screen height minus the screen height divided by 1.5,
        // which is about one third. For example, 2400 px − 1600 px = 800 px.
        val params = mEmojLayout?.layoutParams
        params?.height =
         ScreenUtil.getScreenHeight(context) - (ScreenUtil.getScreenHeight(context) / 1.5).toInt()
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        setListeners()

        initViewPager()
    }

    /**
     * If the view model flags the text, a dialog that cannot be closed by tapping outside offers
     * Revoke on the left and Send on the right. Only the Send choice, or the unflagged path,
     * clears the field.
     */
    private fun sendInputTextMsg(context: Context) {
        val msg = mInputEdit?.text.toString()
        if (chatMsgVM.shouldShowDirtyTip(msg)) {
            DialogView.create(context)
             .setTitles(R.string.chat_keywords_revoke_title)
             .setContent(R.string.chat_keywords_revoke_text)
             .setLeftTxtColor(R.color.blue)
             .setRightTxtColor(R.color.blue)
             .setLeftTxt(R.string.action_revoke)
             .setRightTxt(R.string.chat_send)
             .setOutsideClose(false)
             .setReturn(true)
             .setListener(object : DialogView.DialogOnBtnClickListener {
                 override fun onDialogClick(isLeft: Boolean) {
                     if (isLeft) {
                         chatMsgVM.revokeDirtyText(msg)
                     } else {
                         sendText(msg)
                         mInputEdit?.text?.clear()
                     }
                 }
             })
             .show()
        } else {
            sendText(msg)
            mInputEdit?.text?.clear()
        }
    }

    fun setToUserInfo(toUserInfo: User) {
        mToUserInfo = toUserInfo
    }

    /**
     * Shows the blog in the comment strip so the next text goes out as a comment on it.
     */
    fun setCommentInfo(blog: Blog) {
        commentBlog = blog
        commentBlog?.let {
            mChatCommentView?.bindData(it)
        }

    }

    fun initBottomView() {
        mInputEdit?.visibility = VISIBLE
        mEmojLayout?.visibility = GONE
        mVoiceLayout?.visibility = GONE
    }

    /**
     * Implemented by the host; each method receives one finished message of its kind after this
     * view's ban checks have passed.
     */
    interface SendMsgListener {
        fun sendTextMsg(text: String)

        fun sendCommentMsg(text: String, bid: Long)

        fun sendImageMsg(filePath: String)

        fun sendVideoMsg(videoPath: String)

        fun sendVoice(filePath: String, duration: Int)
    }

    /**
     * onClick has branches only for the emoji, picture, input and voice-toggle views. A click on
     * this view itself or on mVoiceSendIv does nothing unless forbidCheck shows its toast.
     */
    private fun setListeners() {
        setOnClickListener(this)
        mEmojBtn?.setOnClickListener(this)
        mVoiceTv?.setOnClickListener(this)
        mPicAddBtn?.setOnClickListener(this)
        mInputEdit?.setOnClickListener(this)
        mVoiceSendIv?.setOnTouchListener(this)
        mVoiceSendIv?.setOnClickListener(this)
        // Clearing the comment strip hides it and drops commentBlog, so the next text is sent as a
        // plain message.
        mChatCommentView?.listener = object
            : BottomCommentView.OnClearListener {
            override fun onCommentClear() {
                mChatCommentView?.visibility = View.GONE
                commentBlog = null
            }
        }
    }

    /**
     * For album results, a single selected path that is not an image is sent as a video. Otherwise
     * each path is sent as a separate image, so picking three photos calls sendImageMsg three
     * times.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_ALBUM) {
            data ?: return
            val selectedImage = Matisse.obtainPathResult(data)
            if (Utils.isEmpty(selectedImage)) {
                return
            }
            if (selectedImage.size == 1 && !ImageUtils.isImage(selectedImage[0])) {
                // Each path is turned into a FileProvider Uri here, and sendPicMsg or sendVideoMSg
                // turns it back into a file path before calling the listener.
                val uri = FileUtils.getFileProviderUri(
                 mContext?.applicationContext,
                 File(selectedImage.first())
                )
                sendVideoMSg(uri)
            } else {
                for (image in selectedImage) {
                    val photoUri = FileUtils.getFileProviderUri(
                     mContext?.applicationContext,
                     File(image)
                    )
                    sendPicMsg(photoUri)
                    Log.i("ImBottomContainerView", "选择图片返回的地址：" + photoUri.toString())
                }
            }
        } else if (requestCode == SystemUtils.REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK) {
            Log.i("ImBottomContainerView", "拍照返回的地址：" + picPath?.path)
            picPath?.let {
                sendPicMsg(picPath!!)
            }
        }
    }

    /**
     * Runs the timed ban and the last-message ban checks, then resolves the Uri to a file path.
     * Nothing is sent when no listener is set.
     */
    private fun sendPicMsg(filePath: Uri) {
        if (isNoSpeaking()) {
            return
        }
        val iMessage = (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
        if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
            createToast("你已被禁言")
            return
        }
        if (mListener != null) {
            val pathFromURI = FileUtils.getFilePathFromURI(context, filePath)
            mListener!!.sendImageMsg(pathFromURI)
        }
    }

    /**
     * Runs the same two checks as sendPicMsg, then passes the resolved file path to sendVideoMsg.
     */
    private fun sendVideoMSg(filePath: Uri) {
        if (isNoSpeaking()) {
            return
        }
        val iMessage = (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
        if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
            createToast("你已被禁言")
            return
        }
        val pathFromURI = FileUtils.getFilePathFromURI(context, filePath)
        mListener?.sendVideoMsg(pathFromURI)
    }

    override fun onClick(v: View) {
        // This check comes before every branch, so a forbidden bar shows its message whichever
        // child was tapped.
        if (forbidCheck) {
            CusToast.view(context, R.layout.toast_style, R.id.toast_tv, forbidMessage)
            return
        }

        if (v === mEmojBtn) {
            if (isNoSpeaking()) {
                return
            }
            val iMessage =
             (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
            if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
                createToast("你已被禁言")
                return
            }
            if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
                return
            }
            // Opening the emoji panel makes the input focusable and enabled and focuses it without
            // the keyboard. It then fixes the window with ADJUST_NOTHING so it does not resize,
            // shows the panel and hides any keyboard.
            if (mEmojLayout!!.visibility == GONE) {
                mInputEdit?.isFocusable = true
                mInputEdit?.isEnabled = true
                showKeyBoardAfterFocus = false
                mInputEdit?.requestFocus()
                activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                mEmojLayout!!.visibility = VISIBLE
                mVoiceLayout?.visibility = GONE
                hideMsgIputKeyboard()
            } else {
                // When the panel is already open, this shows the keyboard and clicks the input.
                // That routes into the input branch below, which closes the panel through
                // hideEmotionAndVoice.
                KeyboardUtils.showSoftInput(mInputEdit!!)
                mInputEdit!!.performClick()
            }
        } else if (v === mPicAddBtn) {
            if (isNoSpeaking()) {
                return
            }
            val iMessage =
             (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
            if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
                createToast("你已被禁言")
                return
            }
            if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
                return
            }
            hideMsgIputKeyboard()
            mEmojLayout?.visibility = View.GONE
            mVoiceLayout?.visibility = GONE
            selectPicture()
        } else if (v === mInputEdit) {
            if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
                mInputEdit!!.isFocusable = false
                return
            }
            mInputEdit!!.isFocusable = true
            isShow = false
            hideEmotionAndVoice()
            KeyboardUtils.showSoftInput(mInputEdit!!)
        } else if (v === mVoiceTv) {
            if (isNoSpeaking()) {
                return
            }
            val iMessage =
             (imConversationManager.notiConversationList.lastOrNull() as IMConversation?)?.lastMessage()
            if (iMessage != null && iMessage.text.contains("你已被禁言", true)) {
                createToast("你已被禁言")
                return
            }
            if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
                return
            }
            // The voice panel opens the same way as the emoji panel and also reports onStartEdit;
            // tapping again goes back to the keyboard through the input branch.
            if (mVoiceLayout!!.visibility == GONE) {
                activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                mEmojLayout?.visibility = GONE
                mVoiceLayout!!.visibility = VISIBLE
                hideMsgIputKeyboard()
                mEditListener?.onStartEdit()
            } else {
                KeyboardUtils.showSoftInput(mInputEdit!!)
                mInputEdit!!.performClick()
            }
        }
    }

    /**
     * Consumes touches on mVoiceSendIv only; returning false for other views, during a call or
     * while banned lets normal handling go on.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg)) {
            return false
        }
        when (v) {
            mVoiceSendIv -> {
                // During a video call, recording is refused; the toast appears only on ACTION_DOWN
                // so a single press does not show it once for every move event.
                if (VideoChatActivity.isCalling) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        CusToast.centerToast((v as ImageView).context, R.string.tip_calling)
                    }
                    return false
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isHoldVoiceBtn = true
                        isToCancel = false
                        updateVoiceView()
                        mEditListener?.onStartEdit()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // 根据x,y的坐标，判断是否想要取消
                        if (isHoldVoiceBtn) {
                            // Touch coordinates are local to the button. For a 120 px wide button,
                            // x = −5 or x = 130 counts as outside, which shows the cancel popup
                            // and marks the recording for cancel.
                            if (mVoiceSendIv != null &&
                             (event.x < 0 || event.x > mVoiceSendIv!!.width ||
                              event.y < 0 || event.y > mVoiceSendIv!!.height)
                            ) {
                                // 手指移出按钮范围，展示取消录音的弹窗
                                mContext?.apply {
                                    // The popup is created once, on the first drag outside, and
                                    // reused for later presses.
                                    if (audioCancelPopwindow == null) {
                                        audioCancelPopwindow =
                                         AudioCancelPopwindow(this@apply.applicationContext)
                                    }
                                    audioCancelPopwindow?.show(mContext as BaseActivity)
                                    isToCancel = true
                                }
                            } else {
                                // Moving back inside clears the cancel mark, so releasing there
                                // sends the recording.
                                isToCancel = false
                                audioCancelPopwindow?.dismiss()
                            }
                        } else {
                            return true
                        }
                    }
                    // Release and cancel stop the recording only if a hold is in progress. After
                    // onMaxDurationReached has already ended it, this does nothing.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    -> {
                        if (isHoldVoiceBtn) {
                            isHoldVoiceBtn = false
                            updateVoiceView()
                            audioCancelPopwindow?.dismiss()
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Pauses audio playback whenever the hold state changes. With both permissions granted, it
     * animates the button and starts, cancels or finishes recording.
     */
    private fun updateVoiceView() {
        AudioIjkPlayer.getInstance().pause()
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (isHoldVoiceBtn) {
                val lin = LinearInterpolator()
                animationBig?.interpolator = lin
                mVoiceSendIv?.startAnimation(animationBig)
                try {
                    sendVoiceStart()
                } catch (e: AudioRecorderException) {
                    DialogView.create(mContext?.applicationContext)
                     .setContentOnly(R.string.no_audio)
                     .setOnlySure()
                     .show()
                }
            } else {
                val lin = LinearInterpolator()
                animationLitte?.interpolator = lin
                mVoiceSendIv?.startAnimation(animationLitte)
                if (isToCancel) {
                    sendVoiceCancel()
                } else {
                    sendVoiceEnd()
                }
            }
        } else {
            // Without permission, a request is made only while the activity is resumed. The grant
            // callback is empty, so the user has to press again to record.
            if ((mContext as BaseActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                PermissionUtils.permission(
                 "android.permission-group.MICROPHONE",
                 "android.permission-group.STORAGE")
                 .callback(object : PermissionUtils.AutoTipCallback(context) {
                     override fun onGranted(permissionsGranted: List<String>) {
                     }
                 })
                 .request(Utils.getTopActivityOrApp())
            }
        }
    }


    private fun sendVoiceStart() {
        audioRecorder.setOnAudioStatusUpdateListener(this)
        // The file name is the current time in milliseconds plus ".mp3", placed under the IM audio
        // directory; 60 * 1000 = 60000 is passed to the recorder as the limit.
        recordFilePath = FileUtils.getImAudioDir() + System.currentTimeMillis() + ".mp3"
        audioRecorder.startRecord(recordFilePath, 60 * 1000)
        LogUtils.i("录音开始的地址:$recordFilePath")
    }

    private fun sendVoiceCancel() {
        audioRecorder.cancelRecord()
    }

    private fun sendVoiceEnd() {
        // Integer division of the recorder's stop value by 1000 truncates, so 999 gives 0 and
        // shows the too-short toast, while 1500 gives 1 and is sent.
        val i = (audioRecorder.stopRecord() / 1000)
        if (i < 1) {
            // The toast is posted to this view's message queue instead of being shown directly.
            post {
                createToast(mContext?.getString(R.string.chat_audio_too_short))
            }
        } else {
            mListener?.sendVoice(recordFilePath, i.toInt())
        }
    }

    override fun onRecordUpdate(db: Double, time: Long) {

    }

    override fun onRecordStop(filePath: String?) {
    }

    /**
     * Acts like a release: it clears the hold and runs updateVoiceView, which sends the recording
     * or cancels it if the finger was outside. The later ACTION_UP then finds no hold and does
     * nothing.
     */
    override fun onMaxDurationReached() {
        isHoldVoiceBtn = false
        updateVoiceView()
        audioCancelPopwindow?.dismiss()
    }

    /**
     * 设置禁言检查
     * @param check true:检查发送权限；false:不检查
     * @param message 禁言提示内容
     */
    fun setForbidCheck(check: Boolean, message: String) {
        // Passing false clears the flag but leaves the input's focusability as it was.
        forbidCheck = check
        forbidMessage = message
        if (forbidCheck) mInputEdit?.isFocusable = false
    }

    /**
     * Requests the storage and camera permission groups; the picker opens only from the grant
     * callback.
     */
    private fun selectPicture() {
        PermissionUtils.permission("android.permission-group.STORAGE", "android.permission-group.CAMERA")
         .callback(object : PermissionUtils.AutoTipCallback(mContext) {
             override fun onGranted(permissionsGranted: List<String>) {
                 onStartChooseImage()
             }
         })
         .request(Utils.getTopActivityOrApp())
    }

    /**
     * The picker allows up to 9 images or 1 video. Because showSingleMediaType is set, the two
     * cannot be mixed, which matches the single-video check in onActivityResult. Results come back
     * with REQUEST_CODE_ALBUM.
     */
    private fun onStartChooseImage() {
        Matisse.from(mContext as Activity)
         .choose(MimeTypeManager.ofAll(), true)
         .countable(true)
         .capture(true)
         .showSingleMediaType(true)
         .setStatusIsDark(true)
         .theme(R.style.Come_Default)
         .captureStrategy(
          CaptureStrategy(
           true,
           Platform.getPackageName(context) + ".fileprovider"))
         .maxSelectableImage(9)
         .maxSelectableVideo(1)
         .thumbnailScale(0.8f)
         .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
         .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
         .imageEngine(Glide4Engine())
         .originalEnable(false)
         .maxOriginalSize(10)
         .addFilter(object : Filter() {
             override fun constraintTypes(): Set<MimeType> {
                 return MimeTypeManager.ofAll()
             }

             // Rejects only videos larger than MAX_VIDEO_SIZE; returning null accepts the item.
             override fun filter(context: Context, item: Item): IncapableCause? {
                 if (item.isVideo) {
                     if (item.size > MAX_VIDEO_SIZE) {
                         return IncapableCause("视频不能超过28M")
                     }
                 }
                 return null
             }
         })
         .forResult(REQUEST_CODE_ALBUM)
    }

    /**
     * Empty text is dropped. With a comment target, the text goes to sendCommentMsg, and the
     * target and its strip are cleared so only one message is sent as a comment.
     */
    private fun sendText(str: String) {
        if (TextUtils.isEmpty(str)) {
            return
        }
        if (commentBlog != null) {
            mListener?.sendCommentMsg(str, commentBlog!!.id)
            commentBlog = null
            mChatCommentView?.visibility = View.GONE
        } else {
            mListener?.sendTextMsg(str)
        }
    }

    /**
     * Hides the keyboard through whichever view currently has focus. onEndEdit is reported even
     * when no keyboard was hidden.
     */
    fun hideMsgIputKeyboard() {
        if ((mContext
          as Activity).window.attributes
         .softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        ) {
            if ((mContext
              as Activity).currentFocus != null
            ) {
                inputKeyBoard?.hideSoftInputFromWindow(
                 (mContext
                   as Activity).currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        mEditListener?.onEndEdit()
    }

    /**
     * Sets ADJUST_NOTHING right away so the keyboard opening does not resize the window while the
     * panel is still shown. After 200 ms it hides the panel and restores ADJUST_RESIZE. The emoji
     * panel is checked first, and only one panel is handled per call.
     */
    private fun hideEmotionAndVoice() {
        if (mEmojLayout!!.visibility == VISIBLE) {
            activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            mEmojLayout!!.postDelayed(Runnable {
                mEmojLayout!!.visibility = GONE
                activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }, 200)
        } else if (mVoiceLayout!!.visibility == VISIBLE) {
            activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            mVoiceLayout!!.postDelayed(Runnable {
                mVoiceLayout!!.visibility = GONE
                activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }, 200)
        } else {
            activityWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Builds the emoji pages: a leading blank page, one GridView for each index of the emoji list
     * with each adapter given the full list, and a trailing blank page.
     */
    private fun initViewPager() {
        var emojis: List<String>?
        if (Utils.isEmpty(EmojisHeloper.instance.emojiList)) {
            EmojisHeloper.instance.initEmoji()
        }
        emojis = EmojisHeloper.instance.emojiList
        val views = ArrayList<View>()
        val leadingBlankPage = View(mContext?.applicationContext)
        leadingBlankPage.setBackgroundColor(resources.getColor(R.color.transparent))
        views.add(leadingBlankPage)
        if (emojis != null) {
            for (i in emojis.indices) {
                val gv = GridView(mContext?.applicationContext)
                val adapter = EmojiAdapter(mContext?.applicationContext)
                adapter.setList(emojis)
                gv.adapter = adapter
                emojiAdapters.add(adapter)
                // Inserts the emoji text at the cursor and moves the cursor after it. For "hello"
                // with the cursor at 2 and a 4-character emoji string, the result is "he" + emoji
                // + "llo" with the cursor at 6.
                gv.onItemClickListener = AdapterView.OnItemClickListener {
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                    val emoji = adapter.getItem(position) as String
                    if (emoji.isEmpty()) {
                        return@OnItemClickListener
                    }
                    val faceStr = EmojisHeloper.instance.addEmoji(emoji)
                    if (faceStr.isNullOrEmpty()) {
                        return@OnItemClickListener
                    }
                    val input = mInputEdit?.text.toString()
                    val start = mInputEdit?.selectionStart!!
                    // selectionStart is −1 when there is no selection, so the index is clamped to
                    // 0 and insertion goes at the start.
                    val index = start.coerceAtLeast(0)
                    val sb = StringBuffer(input)
                    sb.insert(index, faceStr)
                    mInputEdit?.setText(sb.toString())
                    // setText resets the cursor, so it is put back after the inserted text here.
                    mInputEdit?.setSelection(index + faceStr.length)
                }
                gv.setBackgroundColor(Color.TRANSPARENT)
                gv.stretchMode = GridView.STRETCH_COLUMN_WIDTH
                // A cache color hint of 0 turns off the scrolling color cache, keeping the
                // transparent background visible.
                gv.cacheColorHint = 0
                gv.numColumns = 7
                gv.horizontalSpacing = 1
                gv.verticalSpacing = 1
                gv.setPadding(5, 0, 5, 0)
                gv.selector = ColorDrawable(Color.TRANSPARENT)
                gv.layoutParams = RelativeLayout.LayoutParams(
                 ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.WRAP_CONTENT)
                gv.gravity = Gravity.CENTER
                views.add(gv)
            }
        }

        // Deletes by sending a synthetic DEL key down and up to the field, so it removes text the
        // same way the keyboard's backspace would; nothing is sent when the field is empty.
        findViewById<ImageView>(R.id.ivDelete)?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (!TextUtils.isEmpty(mInputEdit?.text)) {
                    val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                    val event2 = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                    mInputEdit?.onKeyDown(KeyEvent.KEYCODE_DEL, event)
                    mInputEdit?.onKeyUp(KeyEvent.KEYCODE_DEL, event2)
                }

            }
        })

        val trailingBlankPage = View(mContext?.applicationContext)
        trailingBlankPage.setBackgroundColor(Color.TRANSPARENT)
        views.add(trailingBlankPage)

        mEmojViewPager?.adapter = ViewPagerAdapter(views)

        // Opens on page 1 so the first emoji grid shows instead of the leading blank page.
        mEmojViewPager?.currentItem = 1
    }

    /**
     * Pages are the views built ahead of time in initViewPager; instantiateItem and destroyItem
     * add and remove those same instances by position.
     */
    inner class ViewPagerAdapter(private val pageViews: List<View>) : PagerAdapter() {
        override fun getCount(): Int {
            return pageViews.size
        }

        override fun getItemPosition(`object`: Any): Int {
            return super.getItemPosition(`object`)
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(pageViews[position])
        }

        override fun instantiateItem(container: View, position: Int): Any {
            (container as ViewPager).addView(pageViews[position])
            return pageViews[position]
        }

        override fun isViewFromObject(container: View, obj: Any): Boolean {
            return container === obj
        }
    }

    /**
     * 外部调用获取焦点的方法
     */
    fun searchPoint() {
        // When already banned, the input is made non-focusable and no focus or keyboard is
        // requested.
        if (FCAccount.getInstance().checkBanned(context, R.string.banned_tip_title_msg, false)) {
            mInputEdit?.isFocusable = false
            return
        }

        // 获取焦点,弹出键盘
        val im =
         context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focuses the container, asks for the keyboard on it, then clicks the input, which goes
        // through the input branch of onClick to make it focusable, close the panels and show the
        // keyboard.
        setFocusable(true)
        setFocusableInTouchMode(true)
        requestFocus()
        findFocus()
        im.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        mInputEdit?.performClick()
    }

    /**
     * Undoes searchPoint's focus settings on the container only; the input field's own
     * focusability is unchanged.
     */
    fun losePoint() {
        setFocusable(false)
        setFocusableInTouchMode(false)
        clearFocus()
    }

    interface OnScrollListener {
        fun listScrollBottom()
    }

    interface OnEditListener {
        fun onStartEdit()

        fun onEndEdit()

        fun onEditing()
    }

    fun setOnScrollListener(scrollListener: OnScrollListener) {
        mScrollListener = scrollListener
    }

    /**
     * A null message, for example a string lookup made while mContext is null, shows nothing.
     */
    private fun createToast(message: String?) {
        if (message != null) {
            CusToast.view(mContext, R.layout.toast_style, R.id.toast_tv, message)
        }
    }

    fun setChatMsgVM(chatMsgVM: ChatMsgVM) {
        this.chatMsgVM = chatMsgVM
    }

    companion object {
        /**
         * Request code that onStartChooseImage passes to the picker and onActivityResult matches.
         */
        const val REQUEST_CODE_ALBUM = 18
        /**
         * 28 × 1024 × 1024 = 29360128 bytes, which matches the 28M limit named in the picker
         * filter's rejection message.
         */
        const val MAX_VIDEO_SIZE = 29360128
    }
}
