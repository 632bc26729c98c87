package com.jalbetra.finechat.message.manager

import com.blankj.utilcode.util.VibrateUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.data.MessageTip
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.home.ui.LoveBellWindowManager
import com.jalbetra.finechat.message.IMConversationType
import com.jalbetra.finechat.message.IMNotifyUtil
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.model.UserListContent
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.push.model.UserBlack
import com.jalbetra.finechat.rtc.mqtt.ChatMQTT
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMRefreshListener
import com.tencent.imsdk.TIMTextElem
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.data.ResultFrom
import com.zchu.rxcache.stategy.CacheStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class IMConversationManager : TIMRefreshListener {
    companion object {
        /**
         * Peer ids of the two service accounts. They route conversations to the notify and system
         * lists.
         */
        const val NOTIFY_IDENTIFIER = "notify"
        const val PUSH_IDENTIFIER = "push"

        /**
         * Read once when the class loads. Settings screens must write these fields for changes to
         * apply.
         */
        var soundEnable = ShareParamUtils.getBoolean("EVENT_BUTTON_VOICE_STATE", true)
        var vibratorEnable = ShareParamUtils.getBoolean("EVENT_BUTTON_SHOCK_STATE")
    }

    val conversionDic : ConcurrentHashMap<String, IMConversation> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={ConcurrentHashMap<String,IMConversation>()})
    val conversationGroup : CopyOnWriteArrayList<CopyOnWriteArrayList<IMConversation>> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<CopyOnWriteArrayList<IMConversation>>()})

    val stickConversationList : CopyOnWriteArrayList<IMConversation> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<IMConversation>()})
    val notiConversationList : CopyOnWriteArrayList<IMConversation> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<IMConversation>()})
    val sysConversationList : CopyOnWriteArrayList<IMConversation> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<IMConversation>()})
    val mConversationList : CopyOnWriteArrayList<IMConversation> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<IMConversation>()})
    private val notiList : CopyOnWriteArrayList<String> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<String>()})
    private val sysList : CopyOnWriteArrayList<String> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<String>()})
    private val stickList : CopyOnWriteArrayList<String> by lazy(mode=LazyThreadSafetyMode.SYNCHRONIZED, initializer={CopyOnWriteArrayList<String>()})

    private val listService : FriendListService by lazy{RetrofitService.createService(FriendListService::class.java)}
    private var chattingConversation: IMConversation? = null
    private var isAsyncRefreshing: Boolean = false
    private var waitingMessageTip : MessageTip? = null
    private var lastRingTime = 0L

    private val updateWaitingMessageTipLock = Any()

    init {
        // The group order is stick, normal, system, notify. Lookups and unread counting walk the
        // lists in this order.
        conversationGroup.addAll(arrayListOf(stickConversationList,
            mConversationList,sysConversationList, notiConversationList))
        notiList.add(NOTIFY_IDENTIFIER)
        sysList.add(PUSH_IDENTIFIER)

        //加载缓存中的置顶列表
        GlobalScope.async {
            // Offline, only the cached stick list is read. Online, the cache load is started
            // before the network request.
            if (!NetworkUtils.isConnected()) loadStickCache()
            else {
                async {
                    loadStickCache()
                }.await()
                //在缓存加载完成后再进行网络请求
                loadStickList()
            }
        }

        //只处理1条请求通知
        notiConversationList.add(createIMConversation(NOTIFY_IDENTIFIER, IMConversationType.IMConversationType_C2C))
    }

    fun isConversationExist(uid : String) : Boolean {
        // Checks the normal list only, so stuck, notify and push conversations report false.
        return mConversationList.any {
            it.receiver == uid
        }
    }

    @Synchronized
    private fun createIMConversation(receiver: String, convType: IMConversationType): IMConversation {
        // One IMConversation per receiver. Later calls return the same object, so identity
        // comparisons against chattingConversation hold.
        var conversation = getIMConversation(receiver)
        if (conversation == null) {
            conversation = IMConversation(receiver, convType)
            conversionDic[receiver] = conversation
        }
        return conversation
    }

    @Synchronized
    private fun getIMConversation(uid : String): IMConversation? {
        return conversionDic[uid]
    }

    @Synchronized
    private fun conversationListAdd(conversationList : CopyOnWriteArrayList<IMConversation>,conv: IMConversation) {
        // Conversations with no last message or whose user is the current account never enter a
        // list.
        if (conv.lastMessage() == null) return
        if (conv.user?.isSelf() == true) return

        for ((index,value) in conversationList.withIndex()) {
            // Keeps the list sorted newest first by lastMsgTimestamp, and ties go in front of
            // existing entries. With timestamps [30, 20, 10], a new 20 lands at index 1: [30,
            // 20new, 20, 10]. There is no duplicate check, so callers test contains first.
            if (conv.lastMsgTimestamp() >= value.lastMsgTimestamp()) {
                conversationList.add(index, conv)
                return
            }
        }

        conversationList.add(conv)
    }

    fun asyncConversationList() {
        // Skips the call while a refresh launched here is still running.
        if (isAsyncRefreshing) return

        isAsyncRefreshing = true
        GlobalScope.launch(Dispatchers.IO) {
            syncUpdateConversationList()
            loadStickList()

            // loadStickList returns as soon as it subscribes, so the flag clears before the stick
            // result arrives.
            isAsyncRefreshing = false
        }
    }

    /**
     * 遍历所有会话对象并初始化
     */
    private fun syncUpdateConversationList() {
        val imManager = TIMManager.getInstance()
        val imConversationList = imManager.conversationList
        // The group holds the same list instances as the named fields, so this empties every list,
        // including the notify one that is re-added next.
        conversationGroup.forEach {
            it.clear()
        }
        //首先将通知会话放进去
        notiConversationList.add(createIMConversation(NOTIFY_IDENTIFIER, IMConversationType.IMConversationType_C2C))

        //更新会话未读数
        val profileUids = arrayListOf<String>()
        for (timConv in imConversationList) {
            //遍历过滤，只处理单聊会话
            if (timConv.type != IMConversationType.IMConversationType_C2C.type) continue

            val receiver = timConv.peer
            val conv = createIMConversation(receiver, IMConversationType.IMConversationType_C2C)

            // Refreshed before the last message is read, so the ignore check sees current data.
            conv.updateConversation()

            val lastMsg = conv.lastMessage()
            if (lastMsg?.conversationIgnore() == true) continue

            val targetList = conversationAssortConversationList(conv)
            // Stick state is reapplied from stickList on every full sync.
            conv.isStick = if (stickList.contains(conv.receiver)) 1 else 0
            conversationListAdd(targetList, conv)

            profileUids.add(conv.receiver)
        }

        getUsersProfileFromNetwork(profileUids)
        updateOnLocalMsgComplete()
        unReadMessageCountChange()
    }

    /**
     * 通知刷新会话列表
     */
    override fun onRefreshConversation(TIMConversationList: List<TIMConversation>) {
        val profileUids = arrayListOf<String>()

        //首先将所有置顶消息放到一个会话列表
        if (TIMConversationList.isNotNullAndEmpty() && stickList.isNotNullAndEmpty()) {
            for (receiver in stickList) {
                val conv = createIMConversation(receiver, IMConversationType.IMConversationType_C2C)
                if (conv.lastMessage() != null && !stickConversationList.contains(conv)) {
                    conversationListAdd(stickConversationList, conv)

                    profileUids.add(receiver)
                }
            }
        }

        for (timConv in TIMConversationList) {
            //遍历过滤，只处理单聊会话
            if (timConv.type != IMConversationType.IMConversationType_C2C.type) continue

            val receiver = timConv.peer
            val conv = createIMConversation(receiver, IMConversationType.IMConversationType_C2C)

            conv.updateConversation()

            val lastMsg = conv.lastMessage()
            if(lastMsg?.conversationIgnore() == true) continue

            val targetList = conversationAssortConversationList(conv)
            // Unlike syncUpdateConversationList, nothing is cleared here, so conversations already
            // listed keep their place.
            if (!targetList.contains(conv)) {
                conversationListAdd(targetList, conv)
                profileUids.add(conv.receiver)
            }
        }

        getUsersProfileFromNetwork(profileUids)
        updateOnLocalMsgComplete()
        unReadMessageCountChange()
    }

    override fun onRefresh() {}

    private fun getUsersProfileFromNetwork(uids : ArrayList<String>) {
        var profileUids = ""
        uids.forEach {
            profileUids += ",$it"
        }
        // Joins uids with commas, dropping the leading one: ["a","b"] gives ",a,b", then "a,b". An
        // empty list sends no request.
        if (profileUids.isNotEmpty()) profileUids = profileUids.substring(1)

        if (profileUids.isNotEmpty() && !profileUids.isBlank()) {
            //网络请求会话资料
            GlobalScope.async {
                //没网络的话不进行网络请求
                if (!NetworkUtils.isConnected()) userListCache()
                else {
                    async {
                        userListCache()
                    }.await()

                    getUserList(profileUids)
                }
            }
        }
    }

    internal fun getUserList(uid: String) {
        val msgNetworkTime = System.currentTimeMillis()
        listService.getUserList(FCAccount.mInstance.uid!!, uid)
                .compose(CommonTransformer())
                .compose(RxCache.getDefault().transformObservable<UserListContent>("EVENT_LOAD_CACHE_USER_LIST", object : TypeToken<UserListContent>(){}.type, CacheStrategy.firstRemote()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<CacheResult<UserListContent>>(){
                    override fun onNext(pulls: CacheResult<UserListContent>) {
                        pulls.data.users.forEach {
                            // Profiles are applied only to conversations already in conversionDic.
                            // A user with null uid throws.
                            conversionDic[it.uid!!]?.user = it
                        }

                        updateOnLocalMsgComplete()

                        if (ResultFrom.ifFromCache(pulls.from)) {
                            LogUtils.i("消息列表用户-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(pulls.timestamp))} ${pulls.data}")
                        } else {
                            LogUtils.i("消息列表用户-数据来自网络:${pulls.data} 响应时间:${System.currentTimeMillis()-msgNetworkTime} 毫秒")
                        }
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        if (t is ErrorResponseException) {
                            LogUtils.e("IM 请求用户信息发生错误:msg=${t.msg},code=${t.code}")
                        }
                    }
                })
    }

    internal fun userListCache() {
        RxCache.getDefault().load<UserListContent>("EVENT_LOAD_CACHE_USER_LIST", object : TypeToken<UserListContent>(){}.type)
                .subscribe(object : BaseObserver<CacheResult<UserListContent>>(){
                    override fun onNext(pulls: CacheResult<UserListContent>) {
                        pulls.data.users.forEach {
                            conversionDic[it.uid!!]?.user = it
                        }

                        updateOnLocalMsgComplete()

                        LogUtils.i("推荐界面-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(pulls.timestamp))} ${pulls.data}")
                    }

                    // Errors are dropped, leaving existing profiles as they are.
                    override fun onError(t: Throwable) {

                    }
                })
    }

    fun removeConversationWith(uid : String) {
        getIMConversation(uid)?.let {
            deleteConversation(it)
        }
    }

    @Synchronized
    private fun deleteConversation(conv : IMConversation) {
        val list = conversationOfList(conv)

        // The IM SDK deletion and the map removal happen even when the conversation is in no list.
        TIMManager.getInstance().deleteConversation(conv.conType.type,conv.receiver)
        conversionDic.remove(conv.receiver)
        if (list != null) {
            if (list.contains(conv)) list.remove(conv)

            //更新完成
            updateOnLocalMsgComplete()
            unReadMessageCountChange()
        }
    }

    /**
     * 接收新消息，处理通知
     *
     * @param msgs List<TIMMessage>
     */
    fun onNewMessage(msgs: List<TIMMessage>) {
        // Throws on an empty list. Callers must pass at least one message.
        val last = msgs.last()
        val isGroupTips = last.conversation.type != IMConversationType.IMConversationType_C2C.type &&
                last.getElement(0).type == TIMElemType.GroupTips

        // The red-dot event fires for the batch unless its last message is a group tip or comes
        // from the push sender.
        if (!isGroupTips && last.sender != PUSH_IDENTIFIER) {
            LiveEventBus.get<String>("EVENT_MESSAGE_POINT").post("EVENT_MESSAGE_POINT_TAG")
        }

        // Notifications and push events are handled before the conversation order is updated.
        customOnNewMessage(msgs)

        for (timm in msgs) {
            if (timm.conversation.type != IMConversationType.IMConversationType_C2C.type) continue

            val receiver = timm.conversation.peer
            val conversation = createIMConversation(receiver, IMConversationType.IMConversationType_C2C)
            val message = IMMessage(timm)

            // Only messages from the other side are forwarded to the open chat. Own messages are
            // not.
            if (chattingConversation != null && !timm.isSelf && conversation == chattingConversation) {
                chattingConversation?.onReceiveNewMessage(message)
            }
            // The last message is stored before the ignore check, so ignored messages still become
            // the conversation's last message.
            conversation.setLastMessage(message)

            //收到忽略消息
            if (message.conversationIgnore()) continue
            //收到自己的喜欢/点赞消息
            if (message.isSelfLike()) {
                updateOnLocalMsgComplete()
                continue
            }

            val targetList = conversationAssortConversationList(conversation)
            val index = targetList.indexOf(conversation)
            // Not listed yet: fetch the profile and put the conversation at the top. Already
            // first: the order is left unchanged.
            if (index < 0 || index > targetList.size) {
                getUsersProfileFromNetwork(arrayListOf(conversation.receiver))
                targetList.add(0, conversation)
                updateOnLocalMsgComplete()
            } else if (index != 0) {
                //更新会话顺序，去除原有位置，添加到第一位
                targetList.removeAt(index)
                targetList.add(0, conversation)
                updateOnLocalMsgComplete()
            }

            updateOnLocalMsgComplete()
            unReadMessageCountChange()
        }
    }

    /**
     * 和某个用户开始聊天,返回当前用户聊天所在的会话对象
     *
     * @param uid String  想要聊天的用户标识
     */
    fun chatWith(uid: String): IMConversation? {
        // Only one conversation is open at a time, so the previous one is released first.
        releaseChattingConversation()
        chattingConversation = createIMConversation(uid, IMConversationType.IMConversationType_C2C)
        chattingConversation!!.setReadAllMsg()
        chattingConversation!!.setLastMessage(chattingConversation!!.lastMessage())
        return chattingConversation!!
    }

    /**
     * 指定用户和当前登录用户所正在聊天的会话对象
     *
     * @param uid String 用户标识
     */
    fun queryConversationWith(uid: String) : IMConversation {
        // Listed conversations take priority. The fallback creates and registers the conversation
        // in conversionDic but adds it to no list.
        conversationGroup.find {
            it.find { it.isChatWith(uid) } != null
        }?.find {
            it.isChatWith(uid)
        }?.let {
            return it
        }

        return createIMConversation(uid, IMConversationType.IMConversationType_C2C)
    }

    /**
     * 和某个用户聊天结束,一般为界面不活跃或终止时调用
     */
    fun releaseChattingConversation() {
        chattingConversation?.releaseConversation()
        chattingConversation = null
    }

    /**
     * 自定义处理新收到的消息
     */
    fun customOnNewMessage(msgs: List<TIMMessage>) {
        val pushMsgList = ArrayList<TIMMessage>()

        for (timm in msgs) {
            // A non-C2C message ends the whole call with return, not continue, so push messages
            // gathered earlier in the same batch are never passed to dealWithPushMsg.
            if (timm.conversation.type != IMConversationType.IMConversationType_C2C.type) return
            if (timm.elementCount < 0) continue

            if (timm.sender == PUSH_IDENTIFIER) {
                pushMsgList.add(timm)
            } else {
                //处理接收到的新通知
                if (timm.sender == NOTIFY_IDENTIFIER) {
                    // Notify messages also go through dealSingleMessage, so they can ring as well.
                    dealSingleNotifyMsg(timm)
                } else {
                    // Each ordinary sender overwrites the pending tip, so only the last such
                    // sender in a batch gets a tip.
                    waitingMessageTip = MessageTip(timm.sender)
                }

                //处理接收到的一对一的新消息
                dealSingleMessage(timm)
            }
        }

        dealWithPushMsg(pushMsgList)
    }

    /**
     * 处理一条离线消息
     */
    private fun dealSingleMessage(timm: TIMMessage) {
        if (timm.isSelf) return

        timm.offlinePushSettings?.let {
            // Needs non-null, enabled offline push settings. The system notification is still
            // posted while chatting with the sender, but the ring and vibration are skipped.
            if (!it.isEnabled) return

            IMNotifyUtil.instance.pushNotify(timm)

            if (chattingConversation?.isChatWith(timm.sender) == true) return

            ringAndVibrator()
        }
    }

    /**
     * 铃声、震动
     *
     */
    private fun ringAndVibrator() {
        // At most one ring per second. Messages at 0, 400 and 1200 ms ring at 0 and 1200 only.
        if (System.currentTimeMillis() - lastRingTime < 1000) return
        lastRingTime = System.currentTimeMillis()
        if (soundEnable) {
            SoundPoolManager.playNotifySound()
        }
        if (vibratorEnable) {
            VibrateUtils.vibrate(100)
        }
    }

    /**
     * 处理单条通知消息
     *
     * @param timm TIMMessage
     */
    private fun dealSingleNotifyMsg(timm: TIMMessage) {
        for (size in 0 until timm.elementCount) {
            val elem = timm.getElement(size)
            when (elem) {
                is TIMCustomElem -> {
                    val element = JsonUtil.with().fromJson(String(elem.data))
                    element?.let {
                        // return@let skips only this element. The new-notify event below is posted
                        // for every notify message, even when no type matched.
                        if (!it.has("type")) return@let

                        val type = it["type"].asString

                        LogUtils.i("notify~type:$type")
                        when (type) {
                            "user.forbidPosting" -> {
                                LiveEventBus.get<String>("FORBID_POSTING").post("FORBID_POSTING")
                            }
                            "user.cancelForbidPosting" -> {
                                LiveEventBus.get<String>("FORBID_POSTING_CANCEL").post("FORBID_POSTING_CANCEL")
                            }
                            "user.block" -> {
                                LiveEventBus.get<String>("FORBID_POSTING_CANCEL").post("FORBID_POSTING_CANCEL")
                            }
                            "user.cancelBlock" -> {
                                LiveEventBus.get<String>("FORBID_POSTING_CANCEL").post("FORBID_POSTING_CANCEL")
                            }
                            "user.nospeaking" -> {
                                LiveEventBus.get<String>("FORBID_POSTING").post("FORBID_POSTING")
                            }
                            "user.nospeaking.cancel" -> {
                                LiveEventBus.get<String>("FORBID_POSTING_CANCEL").post("FORBID_POSTING_CANCEL")
                            }
                        }
                    }
                }
            }
        }

        LiveEventBus.get<String>("EVENT_MESSAGE_NEW_NOTIFY").post("EVENT_MESSAGE_NEW_NOTIFY")
    }

    private fun dealWithPushMsg(pushMsg : ArrayList<TIMMessage>) {
        for (timm in pushMsg) {
            dealWithSinglePushMsg(timm)
        }
    }

    private fun dealWithSinglePushMsg(pushMsg : TIMMessage) {
        // Only the first element is inspected. Text elements and custom elements carry different
        // type sets.
        val timmElem = pushMsg.getElement(0) ?: return

        if (timmElem is TIMTextElem) {
            val element = JsonUtil.with().fromJson(timmElem.text)
            element?.let {
                if (!it.has("type")) return@let
                val type = it["type"].asString

                LogUtils.i("push~type:$type")
                when (type) {
                    "friend.newBlog" -> {
                        LiveEventBus.get<String>("EVENT_MESSAGE_NEW_BLOG").post("EVENT_MESSAGE_NEW_BLOG")
                    }
                    "blog.like" -> {
                        LiveEventBus.get<String>("EVENT_MESSAGE_NEW_NOTIFY").post("EVENT_MESSAGE_NEW_NOTIFY")
                    }
                    "blacklist" -> {
                        // extra may be null; the handlers accept null.
                        val extra = it.getAsJsonObject("extra")
                        handlerBlacklist(extra)
                    }
                    "rtc.newCall" -> {
                        val extra = it.getAsJsonObject("extra")
                        handlerCall(extra)

                        // Incoming calls raise a system notification only while the app is in the
                        // background.
                        if (!AppUtils.isAppForeground()) {
                            IMNotifyUtil.instance.pushNotify(pushMsg)
                        }
                    }
                }
            }
        } else if (timmElem is TIMCustomElem) {
            JsonUtil.with().fromJson(String(timmElem.data))?.let {  element ->
                element.let {
                    if (!it.has("type")) return@let

                    val type = it["type"].asString
                    LogUtils.i("push~type:$type")
                    when(type) {
                        "user.lovebell" -> {
                            val extra = it.getAsJsonObject("extra")
                            handerLoveBell(extra)

                        }

                    }
                }
            }
        }
    }

    private fun handlerCall(jsonObject: JsonObject?) {
        // The screen is woken even when extra is absent.
        SystemUtils.wakeUpAndUnlock()
        LogUtils.i("收到通话通知: $jsonObject")
        jsonObject?.let {
            ChatMQTT.onChatData(it)
        }
    }

    private fun handlerBlacklist(jsonObject: JsonObject?) {
        LogUtils.i("收到拉黑通知: $jsonObject")
        jsonObject?.let {
            // The blacklist payload is forwarded as a UserBlack without further checks here.
            val blacklist = JsonUtil.with().fromJson(it,UserBlack::class.java)
            LiveEventBus.get<UserBlack>("EVENT_BLACKLIST_NOTIFY").post(blacklist)

        }
    }

    private fun handerLoveBell(jsonObject: JsonObject?) {
        LogUtils.i("收到恋爱铃通知: $jsonObject")
        jsonObject?.let {
            it.get("user")?.let{ userElement ->
                JsonUtil.with().fromJson(userElement,User::class.java)?.let {
                    LoveBellWindowManager.showWindow(it)
                }
            }
        }
    }

    /**
     * 是否有未读消息
     */
    fun isUnReadMessage() : Boolean {
        for (list in conversationGroup) {
            // Push conversations never count as unread. Stick and notify conversations do.
            if (list == sysConversationList) continue
            list.forEach {
                if (it.unReadCount > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 获取未读消息数量
     */
    fun unReadMessageCount() : Int {
        var count = 0
        for (list in conversationGroup) {
            if (list == sysConversationList) continue
            list.forEach {
                count += it.unReadCount
            }
        }
        return count
    }

    /**
     * 将指定id用户的消息全部已读
     *
     * @param uid String
     */
    fun setReadAllMsg(uid: String) {
        val conv = queryConversationWith(uid)
        conv.setReadAllMsg()
        conv.setLastMessage(conv.lastMessage())
    }

    fun unReadMessageCountChange() {
        LiveEventBus.get<String>("EVENT_CHAT_READ").post("")
    }

    /**
     * 网络加载置顶对象列表
     */
    internal fun loadStickList() {
        val msgNetworkTime = System.currentTimeMillis()
        listService.stickList(FCAccount.mInstance.uid!!)
                .compose(CommonTransformer())
                .compose(RxCache.getDefault().transformObservable<List<String>>("EVENT_LOAD_CACHE_STICK_LIST", object : TypeToken<List<String>>(){}.type, CacheStrategy.firstRemote()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<CacheResult<List<String>>>(){
                    override fun onNext(pulls: CacheResult<List<String>>) {
                        stickList.clear()
                        stickList.addAll(pulls.data)
                        updateStickConversationList()

                        if (ResultFrom.ifFromCache(pulls.from)) {
                            LogUtils.i("消息置顶列表-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(pulls.timestamp))} ${pulls.data}")
                        } else {
                            LogUtils.i("消息置顶列表-数据来自网络:${pulls.data} 响应时间:${System.currentTimeMillis()-msgNetworkTime} 毫秒")
                        }
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        if (t is ErrorResponseException) {
                            LogUtils.e("获取置顶列表失败:msg=${t.msg},code=${t.code}")
                        }
                    }
                })
    }

    internal fun loadStickCache() {
        RxCache.getDefault().load<List<String>>("EVENT_LOAD_CACHE_STICK_LIST", object : TypeToken<List<String>>(){}.type)
                .subscribe(object : BaseObserver<CacheResult<List<String>>>(){
                    override fun onNext(pulls: CacheResult<List<String>>) {
                        stickList.clear()
                        stickList.addAll(pulls.data)

                        updateStickConversationList()

                        LogUtils.i("推荐界面-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(pulls.timestamp))} ${pulls.data}")
                    }

                    // Errors are dropped, leaving stickList unchanged.
                    override fun onError(t: Throwable) {

                    }
                })
    }

    fun stickConversation(uid: String) {
        // Toggles: a uid already stuck is sent 0, otherwise 1. stickList changes only after the
        // server accepts.
        val shouldStick = if (stickList.contains(uid)) 0 else 1
        listService.stick(FCAccount.mInstance.uid, uid, shouldStick)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(){
                    override fun onNext(t: Any) {
                        if (shouldStick != 0) {
                            stickList.add(uid)
                        } else {
                            stickList.remove(uid)
                        }

                        updateStickConversationList()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        if (t is ErrorResponseException) {
                            LogUtils.e("置顶失败，错误信息:msg=${t.msg},code=${t.code}")
                        }
                    }
                })
    }

    fun updateStickConversationList() {
        // reversed() iterates over a copy, so removing from the live list inside the loop is
        // allowed. Moved entries are re-sorted by timestamp through conversationListAdd.
        mConversationList.reversed().forEach {
            val receiver = it.receiver
            if (stickList.contains(receiver)) {
                it.isStick = 1

                mConversationList.remove(it)
                conversationListAdd(stickConversationList, it)
            }
        }

        stickConversationList.reversed().forEach {
            val receiver = it.receiver
            if (!stickList.contains(receiver)) {

                stickConversationList.remove(it)
                it.isStick = 0
                conversationListAdd(mConversationList, it)
            }
        }

        updateOnLocalMsgComplete()
    }

    private fun conversationOfList(conv: IMConversation): CopyOnWriteArrayList<IMConversation>? {
        val list = conversationAssortConversationList(conv)
        // A conversation filed under the normal list but not actually in it yields null. Deletion
        // then skips the list update and the change events.
        if (list == mConversationList) {
            if (mConversationList.contains(conv)) return mConversationList else return null
        }
        return list
    }

    /**
     * 会话所在的数组
     *
     * @param conv IMConversation
     */
    private fun conversationAssortConversationList(conv: IMConversation): CopyOnWriteArrayList<IMConversation> {
        /**
         * 1. 普通消息 （对方=自己;stick:0）
         * 2. 新的请求 （对方=notify;stick:0）
         * 3. 系统消息 （对方=push;stick:0）
         * 4. 置顶会话 （对方=自己;stick:1）
         */
        if (conv.conType != IMConversationType.IMConversationType_C2C) return sysConversationList

        val receiver = conv.receiver
        // Order of precedence is stick, then notify, then push, then normal. A receiver that is in
        // both stickList and notiList goes to the stick list. Non-C2C conversations always go to
        // the system list.
        return if (stickList.contains(receiver))
            stickConversationList
        else if (notiList.contains(receiver))
            notiConversationList
        else if (sysList.contains(receiver))
            sysConversationList
        else
            mConversationList
    }

    fun updateOnLastMessageChanged(conv: IMConversation) {
        // Index 0 means nothing to do. Otherwise the conversation is moved or inserted at the top
        // of the list it is filed under.
        val list = conversationOfList(conv) ?: conversationAssortConversationList(conv)
        val index = list.indexOf(conv)
        if (index > 0 && index < list.size) {
            list.remove(conv)
            list.add(0, conv)
            updateOnLocalMsgComplete()
        } else if (index < 0 || index > list.size) {
            list.add(0, conv)
            updateOnLocalMsgComplete()
        }
    }

    fun updateOnLocalMsgComplete() {
        // Only the normal list is posted. Listeners of IM_MESSAGE_LIST get the list instance
        // itself, which later calls keep mutating.
        LiveEventBus.get<CopyOnWriteArrayList<IMConversation>>("IM_MESSAGE_LIST").post(mConversationList)

        synchronized(updateWaitingMessageTipLock) {
            // The tip is dropped once its sender has no unread messages. If the profile has not
            // loaded yet, it stays pending until a later call after getUserList or userListCache
            // fills user.
            waitingMessageTip?.let {
                conversionDic[it.uid]?.let {
                    if (it.unReadCount == 0) {
                        waitingMessageTip = null
                        return
                    }
                }
                //设置完所有信息，直接显示imNotify
                conversionDic[it.uid]?.user?.let {
                    val avatar = it.smallAvatar
                    val badge = conversionDic[waitingMessageTip!!.uid]!!.unReadCount
                    val isVip = it.isVip

                    waitingMessageTip!!.avatar = avatar
                    waitingMessageTip!!.badge = badge
                    waitingMessageTip!!.isVip = isVip

                    notifyMessageTip(waitingMessageTip)
                    waitingMessageTip = null
                }
            }
        }
    }

    fun notifyMessageTip(messageTip : MessageTip?) {
        BaseActivity.currentMessageTip = messageTip
        LiveEventBus.get<String>("EVENT_MESSAGE_TIP").post("EVENT_MESSAGE_TIP")
    }

}
