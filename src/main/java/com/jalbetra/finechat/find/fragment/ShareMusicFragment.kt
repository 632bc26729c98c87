/*
 * Lets the user paste a music link, sends it to ShareLinkVM to be parsed, and hands back the
 * parsed Link. The title bar's right button starts parsing when the input is not empty and shows
 * progress. The observer registered in onCreate hides progress and, when data is present, either
 * opens PublishActivity with the link and the topic from arguments or returns the link to the
 * caller as a RESULT_OK extra; both paths finish the activity. onStart moves any clipboard text
 * into the input and clears the clipboard.
 */
package com.jalbetra.finechat.find.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.find.vm.ShareLinkVM
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.widget.BaseTitleBar

class ShareMusicFragment : BaseFragment(), ITitleBar {
    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("添加音乐")
        titleBar.tvRightText?.visibility = View.VISIBLE
        titleBar.tvRightText?.text = "添加"
        titleBar.tvRightText?.setTextColor(titleBar.getColor(R.color.text_3))
        titleBar.tvRightText?.setOnClickListener {
            // With empty input nothing is sent and no progress is shown.
            if (view!!.findViewById<CusEditText>(R.id.tvInput).length() > 0) {
                shareLinkVM.analysisUrl(view!!.findViewById<CusEditText>(R.id.tvInput).text.toString())
                showProgressBar()
            }
        }
    }

    /**
     * Assigned in onCreate, which must run before the title bar button is pressed.
     */
    private lateinit var shareLinkVM: ShareLinkVM

    companion object {
        const val EXTRA_TOPIC = "EXTRA_TOPIC"
        const val EXTRA_JUMP_PUBLISH = "EXTRA_JUMP_PUBLISH"
        const val EXTRA_LINK = "EXTRA_LINK"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when there are no arguments; the == true check below then takes the result path.
        val jumpPublish = arguments?.getBoolean(EXTRA_JUMP_PUBLISH, false)
        val topic = arguments?.getParcelable<Topics>(EXTRA_TOPIC)
        shareLinkVM = ViewModelProviders.of(this).get(ShareLinkVM::class.java)
        shareLinkVM.analysisUrlResp.observe(this, Observer<LiveResult<Link>> {
            hideProgressBar()
            // When data is null only progress is hidden, so the user stays on the screen and can
            // edit the link.
            if (it?.data != null) {
                if (jumpPublish == true) {
                    //链接转化成功
                    PublishActivity.startActivity(context, "", topic, "shareMusic", it?.data)
                    activity?.finish()
                } else {
                    // Result path: the caller reads the parsed Link from EXTRA_LINK.
                    val intent = Intent()
                    intent.putExtra(EXTRA_LINK, it.data)
                    mActivity?.setResult(Activity.RESULT_OK, intent)
                    mActivity?.finish()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background; the clipboard is cleared so
        // the same text is not pasted again, and the new text replaces whatever the input held.
        val text = Utils.getClipboardText()
        if (!text.isNullOrBlank()){
            Utils.clearClipboardText()
            view!!.findViewById<CusEditText>(R.id.tvInput).setText(text)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_share_music, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }


}
