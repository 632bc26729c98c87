/*
 * Runs the contact actions of the chat detail screen. The constructor registers click handlers and
 * observes ChatVM results and bus events. Those observers show toasts, hide the progress bar and
 * toggle the add-friend bar, the blacklist frame and the ad frame. The activity must call
 * setCurrentImUid, and usually setImAuthor, before init, which passes the uid to the
 * activity-scoped ChatVM and requests the reverse-relation data. Each user action calls a ChatVM
 * method and shows the progress bar, and a result observer hides it again (the two blacklist
 * observers only on error).
 */
package com.jalbetra.finechat.message.ui

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.remote.resp.UserReverseResp
import com.jalbetra.finechat.message.vm.ChatVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.push.model.UserBlack

class ChatDetailActionManager (val activity:ChatDetailActivity){

    /**
     * Action sheet labels in display order. Colors in showActions are matched by position, so
     * reordering this list means reordering the colors too.
     */
    private  val initList by lazy {listOf(getString( R.string.action_update_remark),
                       getString( R.string.action_add_blacklist),
                       getString(R.string.action_report_anonymously))}

    /**
     * Peer uid. If it is null or empty, init does nothing and the blacklist and delete
     * confirmations return without a request.
     */
    private var currentImUid:String?=null
    /**
     * Peer user, changed in place by remark, friend and friend-change results. remark(false)
     * dereferences it with !!, so it must be set before the remark entry is used.
     */
    private var imAuthor: User?=null
    /**
     * Scoped to the activity, so the black and ad fragments, which receive it through setChatVM,
     * share this same instance.
     */
    internal val chatVM by lazy {
        ViewModelProviders.of(activity).get(ChatVM::class.java)
    }
    private var inputKeyBoard: InputMethodManager? = null
    private var  adFragment: ChatAdFragment?=null
    private var  blackFragment: ChatBlackFragment?=null

    init {

        // The add-friend bar adds directly with the current remark and shows no dialog.
        activity.findViewById<View>(R.id.chat_add_friend).setOnClickListener{remark(true)}


        // A null error counts as success. The progress bar is hidden in both cases.
        chatVM.reportResult.observe(activity, Observer{
            it?.error?: run{
                CusToast.txt(R.string.action_report_success)
            }
            activity.hideProgressBar()
        })

        // The first match wins. If either side has blocked the other, the black fragment is shown
        // and the ad check is skipped. For example, isBlack=false and isBlackMe=true still shows
        // it. Inside run, it is still the LiveResult that the show methods take.
        chatVM.userReverseResult.observe(activity, Observer{
            activity.hideProgressBar()
            it?.data?.run{
              if(isBlack||isBlackMe){
                  showChatBlackFragment(it)
                  return@Observer
              }else{
                  // This only hides the frame if a black fragment was created and is attached.
                  // Otherwise the frame's visibility is left unchanged.
                  blackFragment?.activity?.findViewById<View>(R.id.chatBlackFrame)?.visibility = View.GONE
              }

              if(showAd==true&& ADConfigManager.chatAd!=null){
                  showChatAdFragment(it)
                  return@Observer
              }else{
                  // As above, this only hides the frame when an ad fragment exists and is
                  // attached.
                  adFragment?.activity?.findViewById<View>(R.id.chatAdFrame)?.visibility = View.GONE
              }

            }
        })

        // Only errors hide the progress bar here, and the same holds for blackOneResult below.
        chatVM.removeBlackResult.observe(activity, Observer{
            it?.error?.let{ activity.hideProgressBar() }
        })

        chatVM.blackOneResult.observe(activity, Observer{
            it?.error?.let{ activity.hideProgressBar() }
        })

        chatVM.setRemarkResult.observe(activity, Observer{resp->
            resp?.error?: run {
                // The remark returned in resp.data replaces the local one. The title then shows
                // remarkOrName, and the updated author is broadcast on EVENT_MESSAGE_AUTHOR.
                imAuthor?.remark = resp?.data
                CusToast.txt(R.string.chat_set_remark_success)
                activity?.findViewById<TextView>(R.id.tvName)?.text =  imAuthor?.remarkOrName
                LiveEventBus.get<Any>("EVENT_MESSAGE_AUTHOR").post(imAuthor)
            }
            activity.hideProgressBar()
        })

        chatVM.delFriendResult.observe(activity, Observer{resp->
            resp?.error?: run {
                CusToast.txt(R.string.chat_del_friend_success)
                // The user is no longer a contact, so setAddFriendLayout shows the add-friend bar
                // again.
                imAuthor?.isContact = false
                setAddFriendLayout()
            }
            activity.hideProgressBar()
        })

        chatVM.addFriendResult.observe(activity, Observer{resp->
            resp?.error?: run {
                CusToast.txt(R.string.chat_add_friend_success)
                // The user is now a contact, so the add-friend bar is hidden.
                imAuthor?.isContact = true
                setAddFriendLayout()
            }
            activity.hideProgressBar()
        })

        // Events for other uids are ignored. A DELETE keeps the old remark, while every other
        // action overwrites it, even with null.
        LiveEventBus
            .get<Any>("EVENT_FRIEND_CHANGE")
            .observe(activity, Observer <Any>{
                (it as? FriendChangeEvent)?.let{e->
                    if(e.friendUid==currentImUid){
                        imAuthor?.run {
                            isContact = e.isContact
                            if(e.action!= FriendChangeAction.DELETE){
                                remark = e.remark
                            }
                        }
                    }
                }
            })


        LiveEventBus.get<Any>("EVENT_BLACKLIST_NOTIFY")
            .observe(activity, Observer <Any>{ o ->
                (o as?UserBlack)?.let{
                    // When any user blocks us, the relation is refetched only if that user is the
                    // current peer.
                    if(it.whoBlackMe==currentImUid){
                        chatVM.getUserReverse()
                    }
                }
            })

        // Cached here for hideMsgIputKeyboard.
        inputKeyBoard = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }

    fun getCurrentImUid(): String? {
        return currentImUid
    }

    fun setCurrentImUid(currentImUid: String?) {
        this.currentImUid = currentImUid
    }

    fun getImAuthor(): User? {
        return imAuthor
    }

    fun setImAuthor(imAuthor: User?) {
        this.imAuthor = imAuthor
    }

    fun init(){
        // Needs setCurrentImUid first, because the VM reads the uid from its own field.
        if(currentImUid.isNullOrEmpty()){return}
        chatVM.currentImUid = currentImUid
        chatVM.getUserReverseReq()
    }

    /**
     * Lets the activity sync the contact flag from outside and refresh the add-friend bar.
     */
    fun updateAuthor(isContact:Boolean ){
        imAuthor?.isContact = isContact
        setAddFriendLayout()
    }

    private  fun setAddFriendLayout(){
        // When imAuthor is null, the bar's visibility is left unchanged.
        imAuthor?.let{
            if(it.isContact){
                activity.findViewById<View>(R.id.chat_add_friend_layout).visibility = View.GONE
            }else{
                activity.findViewById<View>(R.id.chat_add_friend_layout).visibility = View.VISIBLE
            }
        }
    }

    private fun showChatBlackFragment(result: LiveResult<UserReverseResp>){
        // Reuses a fragment already in the container, for example after recreation, instead of
        // creating another.
        blackFragment =  activity.supportFragmentManager.findFragmentById(R.id.chatBlackFrame) as ChatBlackFragment?
        if(blackFragment==null){
            blackFragment = ChatBlackFragment()
        }
        blackFragment?.setChatVM(chatVM)
        // commitNow runs the transaction synchronously, so the fragment is attached before
        // changeState is called on it.
        activity.supportFragmentManager.beginTransaction()?.replace(R.id.chatBlackFrame,blackFragment!!)?.commitNow()
        activity.findViewById<View>(R.id.chatBlackFrame).visibility = View.VISIBLE
        blackFragment?.changeState(result.data!!.isBlack, result.data!!.isBlackMe)
    }

    private fun showChatAdFragment(result: LiveResult<UserReverseResp>){
        // Same reuse-or-create step as the black fragment, for the ad container.
        adFragment= activity.supportFragmentManager.findFragmentById(R.id.chatAdFrame) as ChatAdFragment?
        if(adFragment==null){
            adFragment = ChatAdFragment()
        }
        adFragment?.setChatVM(chatVM)

        // Committed synchronously for the same reason, so showAd reaches an attached fragment.
        activity.supportFragmentManager.beginTransaction()?.replace(R.id.chatAdFrame,adFragment!!)?.commitNow()
        activity.findViewById<View>(R.id.chatAdFrame).visibility = View.VISIBLE
        adFragment?.showAd(result.data!!.showAdMsg)
    }

    fun showActions(){
        var list = ArrayList<String>()
        // One color per entry: blue for the remark entry, red for blacklist and report.
        var colors = listOf(R.color.blue,R.color.red,R.color.red)
        list.addAll(initList)
        if(imAuthor!=null&&imAuthor!!.isContact){
            // For contacts the list becomes remark, delete friend, blacklist, report, with colors
            // blue, blue, red, red.
            list.add(1, getString(R.string.chat_del_friend))
            colors = listOf(R.color.blue,R.color.blue,R.color.red,R.color.red)
        }
        // Skips building the dialog when AppUtils.isDestroy reports the activity.
        if(AppUtils.isDestroy(activity)){return}
        // Entries are dispatched by comparing label text, so all labels must be distinct strings.
        DialogView.createList(activity, list, colors).setOnItemListener{parent,view,pos,id->
            when(  list[pos]){
                getString(R.string.action_add_blacklist)->{
                    DialogView.create(activity).setTitles(R.string.chat_blacklist_tip_title)
                        .setContent(R.string.chat_blacklist_tip_message)
                        .setListener{cancel, _ ->
                            if (cancel) return@setListener
                            // Blacklisting needs a peer uid. Without one the confirmation does
                            // nothing.
                            if (currentImUid.isNullOrEmpty()) return@setListener
                            chatVM.blackOne()
                            activity.showProgressBar()
                        }.show()
                }
                getString(R.string.action_report_anonymously) ->{
                    // Free-text report limited to 30 characters. It is sent only when the dialog
                    // is not cancelled.
                    DialogView.create(activity).setTitles(R.string.blog_report_title)
                        .setEdit(true).setEditMaxLength(30).setDelayShow(500)
                        .setListener{cancel, content ->
                            if (cancel) return@setListener
                            chatVM.report(content)
                            activity.showProgressBar()
                        }
                        .show()

                }
                getString(R.string.action_update_remark)->{
                    // Opens the edit-remark dialog, not the add-friend path.
                    remark(false)

                }

                getString(R.string.chat_del_friend)->{
                    DialogView.create(activity).setContentOnly(R.string.chat_del_friend_title)
                        .setListener{cancel, _ ->
                            if (cancel) return@setListener
                            // Deleting also needs a peer uid.
                            if (currentImUid.isNullOrEmpty()) return@setListener
                            chatVM.delFriend()
                            activity.showProgressBar()
                        }.show()

                }
            }


        }.show()
    }







    /**
     * With isAdd true, the friend request is sent immediately with the existing remark. With isAdd
     * false, a dialog lets the user edit the remark first.
     */
    internal fun remark(isAdd:Boolean){
        if(!isAdd) {
            // Edit limit of 8 characters, prefilled with the current remark.
            DialogView.create(activity).setTitles(R.string.chat_set_remark_title).setEdit(true)
                .setDelayShow(500).setEditMaxLength(8)
                .setEditContent(imAuthor!!.remark)
                .setListener { cancel, content ->
                    if (cancel) return@setListener
                    // A null content sends nothing and leaves the progress bar hidden.
                    if (content != null) {
                        if (isAdd) {
                            chatVM.addFriend(content)
                        } else {
                            chatVM.setRemark(content)
                        }

                        activity.showProgressBar()
                    }
                }.show()
        }
        else{
            // A missing remark is sent as an empty string.
            val remark =if(imAuthor?.remark!=null) imAuthor?.remark!! else ""
            if (isAdd) {
                chatVM.addFriend(remark)
            } else {
                chatVM.setRemark(remark)
            }
            activity.showProgressBar()

        }
        // This runs right after the dialog is shown or the request is sent, not after the dialog
        // closes.
        hideMsgIputKeyboard()

    }









        /**
         * Resolves a string resource through the activity. initList and the action labels use it.
         */
        fun  getString(stringRes:Int):String{
            return activity.getString(stringRes)
        }

    /**
     * Skips the hide when the window's soft input mode is already the hidden one.
     */
    fun hideMsgIputKeyboard() {
        val window = activity!!.window
        // 2 is SOFT_INPUT_STATE_HIDDEN: the keyboard is already kept hidden
        if (window.getAttributes().softInputMode != 2) {
            // Hiding needs a window token from a focused view. Without a focused view, nothing
            // happens.
            val view = activity!!.currentFocus ?: return
            inputKeyBoard?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
