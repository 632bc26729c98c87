/*
 * A form that creates a new channel, or edits the description of an existing one, through
 * ChannelVM. onCreate reads the arguments into the fields and subscribes to the view model's topic
 * result. onActivityCreated fills and locks the inputs, attaches text listeners that keep name and
 * des current, and wires the submit button. An error result shows a toast; any other result closes
 * the host activity, after first opening ChannelClassificationFragment when a channel was created.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusButton
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.vm.ChannelVM

class CreateChannelDetailFragment : BaseFragment() {

    /**
     * Scoped to this fragment; its topic LiveData delivers the results of both createChannel and
     * updateChannel.
     */
    private val channelData: ChannelVM by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }
    /**
     * Null when arguments are absent or the value is not an Int; in that case a create click does
     * nothing.
     */
    private val category: Int? by lazy {
        arguments?.get("item") as? Int
    }
    private val mode: Int? by lazy {
        arguments?.get("mode") as? Int
    }

    // true when an existing channel is edited (its name was passed in)
    private var isUpdate = false
    /**
     * Stays -1 without arguments; with arguments, getInt returns 0 when "id" is missing.
     */
    private var channelId = -1
    private var name = ""
    private var des = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posted on every creation, before the arguments are read.
        LiveEventBus.get<Any>("STORAGE_CREATE_CHANNEL").post("STORAGE_CREATE_CHANNEL")

        arguments?.let {
            channelId = it.getInt("id")
            if(it.containsKey("name")) {
                name = it.getString("name")
                isUpdate = true
            }
            if(it.containsKey("intro")) {
                des = it.getString("intro")
            }
        }
        // Subscribed before the view exists, so results arriving at any later point are handled.
        channelData.topic.observe(this, Observer {
            it?.run {
                if(error != null) {
                    CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, error!!.message)
                } else {
                    data?.run {
                        if(isUpdate) {
                            mActivity?.finish()
                        } else {
                            // Passes the typed name and the new topic's id to the next screen.
                            CommonFragmentActivity.Launcher(mActivity)
                                .setString("title", name)
                                .setLong("item", topic.id)
                                .setFragmentCls(ChannelClassificationFragment::class.java)
                                .launch()
                        }
                    }
                    // Reached on every non-error result, even when data is null, so the screen
                    // always closes.
                    mActivity?.finish()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.tab_find_create_channel_detail, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In edit mode the name is shown but cannot be changed, and the tips button is hidden.
        if(isUpdate) {
            view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditName).apply {
                setText(name)
                isEnabled = false
                isFocusable = false
            }
            view!!.findViewById<CusButton>(R.id.tabFindCreateChannelDetailTips).visibility = View.GONE
        }
        if(arguments?.containsKey("intro") == true) {
            view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditDes).apply {
                setText(des)
            }
        }

        // Attached after the prefill, so the setText calls above do not pass through this
        // listener.
        view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditName).setListener(object : CusEditText.CusEditListener{
            override fun afterTextChanged(editable: Editable?, s: String) {
                name = s.trim()
                // A name that Utils.isChinese accepts gets maxEms 12; any other name gets 24.
                if(Utils.isChinese(name)) {
                    view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditName).maxEms = 12
                } else {
                    view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditName).maxEms = 24
                }
                // Only name edits refresh the button, so the description never affects whether it
                // is enabled.
                setStatus(name, des)
            }
        })
        view!!.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditDes).setListener(object : CusEditText.CusEditListener{
            override fun afterTextChanged(editable: Editable?, s: String) {
                des = s.trim()
            }
        })

        view!!.findViewById<CusButton>(R.id.tabFindCreateChannelDetailBtn).setOnClickListener {
            if(isUpdate) {
                // An update sends only the id and the description; the locked name is not sent.
                channelData.updateChannel(FCAccount.mInstance.uid, channelId, des)
            } else {
                category?.let {intValue ->
                    mode?.let { integer ->
                        channelData.createChannel(FCAccount.mInstance.uid, name, des, intValue, integer)
                    }
                }
            }
        }
    }

    /**
     * Only name decides the state: empty disables the button and greys its text, and anything else
     * enables it with white text.
     */
    fun setStatus(name: String, des: String) {
        val button = view!!.findViewById<CusButton>(R.id.tabFindCreateChannelDetailBtn)
        if(name.isEmpty()) {
            button.setNormalColor(R.color.btn_disable)
            button.isEnabled = false
            button.setTextColor(getColor(R.color.text_9))
        } else {
            button.setNormalColor(R.color.btn_enable)
            button.isEnabled = true
            button.setTextColor(getColor(R.color.white))
        }
    }
}
