/*
 * Shows the blacklist panel for a chat: two images and a button whose selected state marks the
 * other user as blacklisted. The host must pass in a ChatVM through setChatVM before the button
 * can be clicked, because the click handler calls it. changeState is called from outside, and it
 * is the only place where the selected state and the button text change. A click only asks chatVM
 * to add or remove the entry and shows a progress bar, so the views keep their look until
 * changeState runs again.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.util.SelectorBuilder
import com.jalbetra.finechat.base.widget.SelectorTextView
import com.jalbetra.finechat.message.vm.ChatVM

class ChatBlackFragment : BaseFragment() {
    private lateinit var chatVM: ChatVM

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_black, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each image gets a selector drawable with a normal and a selected resource, so setting
        // isSelected in changeState swaps the picture without loading it again.
        requireView().findViewById<ImageView>(R.id.chat_blacklist_text).apply {
            setImageDrawable(
                SelectorBuilder(requireContext())
                    .normalDrawableRes(R.mipmap.ic_blacklist_text2)
                    .selectedDrawableRes(R.mipmap.ic_blacklist_text1)
                    .build())
        }
        requireView().findViewById<ImageView>(R.id.chat_blacklist_img).apply {
            setImageDrawable(
                SelectorBuilder(requireContext())
                    .normalDrawableRes(R.mipmap.ic_blacklist_img1)
                    .selectedDrawableRes(R.mipmap.ic_blacklist_img2)
                    .build())
        }
        requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn).apply {
            setOnClickListener (object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Selected means changeState last reported this user as blacklisted, so the
                    // click removes the entry; otherwise it adds one.
                    if (requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn).isSelected) {
                        chatVM.removeBlack()
                        showProgressBar()
                    } else {
                        chatVM.blackOne()
                        showProgressBar()
                    }
                }
            })
        }
    }

    fun changeState(isBlack: Boolean, isBlackMe: Boolean) {
        // isBlack wins when both flags are true; with both false nothing here changes, so the
        // views keep whatever state they had.
        when {
            isBlack -> {
                requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn)?.isSelected = true
                requireView().findViewById<ImageView>(R.id.chat_blacklist_text)?.isSelected = true
                requireView().findViewById<ImageView>(R.id.chat_blacklist_img)?.isSelected = true
                requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn)?.setText(R.string.chat_blacklist_remove)
            }
            isBlackMe -> {
                requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn)?.isSelected = false
                requireView().findViewById<ImageView>(R.id.chat_blacklist_text)?.isSelected = false
                requireView().findViewById<ImageView>(R.id.chat_blacklist_img)?.isSelected = false
                requireView().findViewById<SelectorTextView>(R.id.chat_blacklist_btn)?.setText(R.string.chat_blacklist_add_to)
            }
        }
        // The back listener is attached on every changeState call and replaces the previous one;
        // the activity closes only when Utils.isFastClick() returns true.
        requireView().findViewById<ImageButton>(R.id.userCenterTipsBack)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Utils.isFastClick()) {
                    activity?.finish()
                }
            }
        })
    }

    fun setChatVM(chatVM: ChatVM) {
        this.chatVM = chatVM
    }
}
