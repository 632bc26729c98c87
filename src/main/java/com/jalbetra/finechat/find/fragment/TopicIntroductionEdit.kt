/*
 * Lets the user edit the introduction text of one topic, identified by the CHANNEL_ID argument.
 * onCreate requests the topic detail and registers two observers. The first fills the name and
 * text field, and stores the loaded text in intro. The second reacts to the save result. While the
 * user types, the submit button is enabled only when the text differs from intro. A click sends
 * the trimmed text via updateChannel. On success, the new introduction is posted on the event bus
 * and a hosting StartFragmentActivity is closed.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.vm.ChannelVM
import kotlinx.android.synthetic.main.fragment_topic_introduction.*

class TopicIntroductionEdit : BaseFragment() {

    private val channelData by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }

    private var intro: String = ""
    // Read on first use, in onCreate. It throws if the argument is missing or is not a String, so
    // callers must pass the id as a String.
    private val topicId by lazy {
        arguments?.get("CHANNEL_ID") as? String
            ?: throw IllegalArgumentException("CHANNEL_ID")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run after topicId is valid; the observer below delivers the result.
        channelData.topicDetail(topicId)
        channelData.topicDetail.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            if (it?.error == null && it?.data != null) {
                tvTopicName.text = it.data.name
                // Kept as the baseline that the text listener compares against to decide whether
                // anything changed.
                intro = it.data.intro
                edIntroduction.setText(it.data.intro)
                // Places the cursor after the last character of the loaded text.
                edIntroduction.setSelection(it.data.intro.length)
            }
        })

        channelData.topic.observe(this, Observer {
            if (it != null) {
                // Data is checked before error, so a result carrying both is treated as success.
                when {
                    it.data != null -> {
                        // Other screens listening on this key receive the saved introduction as a
                        // string.
                        LiveEventBus.get<Any>("EVENT_CHANGE_PERSONAL_INTORODUCTION").post(it.data.topic.intro.toString())
                        if (mActivity is StartFragmentActivity) {
                            mActivity?.finish()
                        }
                    }
                    it.error != null -> {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, it.error?.message)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_topic_introduction, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        edIntroduction.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String) {
                edIntroduction.searchPoint()
                // Exact, untrimmed comparison. With a loaded text of "abc", typing "abcd" enables
                // the button, and deleting back to "abc" disables it again.
                if (intro == s) {
                    textContentColor(
                        R.drawable.bg_corner_disable_6,
                        ContextCompat.getColor(context!!, R.color.text_9), false
                    )
                } else {
                    textContentColor(
                        R.drawable.bg_corner_enable_6,
                        ContextCompat.getColor(context!!, R.color.white), true
                    )
                }
            }
        })

        tvButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The request is sent only when Utils.isFastClick() returns true.
                if (Utils.isFastClick()) {
                    channelData.updateChannel(
                        FCAccount.mInstance.uid, topicId.toInt(),
                        edIntroduction.text.toString().trim()
                    )
                }
            }
        })
    }

    // The safe call makes this do nothing when the button view is not available.
    private fun textContentColor(background: Int, textColor: Int, isEnable: Boolean) =
        tvButton?.apply {
            setBackgroundResource(background)
            setTextColor(textColor)
            isEnabled = isEnable
        }
}
