/*
 * Lets the user edit a custom profile tag: onCreate asks MineVM for the current tag and its colour
 * options, then fills five colour radio buttons and a live preview from the reply. On confirm, the
 * typed text and the chosen colour go back through MineVM. Both requests answer through LiveData
 * observers registered in onCreate, and a successful save posts a user-info event on the bus and
 * closes the screen. colorList is filled only by the load reply, and both the radio listener and
 * the confirm handler index it by button position, so a colour can be picked only after that reply
 * arrives.
 */
package com.jalbetra.finechat.mine.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusTextViewStyle
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.mine.model.Tag
import com.jalbetra.finechat.mine.vm.MineVM

/**
 * Activity hosting the tag editor; mTag starts null and becomes either the server's saved tag or a
 * placeholder built on the first colour tap, and later taps and typing restyle it.
 */
class CustomTagActivity : BaseActivity() {

    private var mineVM: MineVM? = null
    /**
     * Colour sent on save; it is written only in the confirm handler and keeps whatever it last
     * held if no button is checked at that moment.
     */
    private var color: String = ""
    private var inputKeyBoard: InputMethodManager? = null
    private var mTag: Tag? = null
    /**
     * Colour options from the load reply, in button order: index 0 belongs to rbOne through index
     * 4 to rbFive.
     */
    private val colorList by lazy { mutableListOf<String>() }
    /**
     * The five buttons sit in a ConstraintLayout rather than a RadioGroup, so exclusivity is done
     * by hand: clear all, then check the clicked one. A tap on a button whose colour option has not
     * loaded yet is undone and changes nothing.
     */
    private val radioClickListener = View.OnClickListener { v ->
        val index = listOf(R.id.rbOne, R.id.rbTwo, R.id.rbThree, R.id.rbFour, R.id.rbFive).indexOf(v.id)
        // indexOf gives -1 for a view outside the five ids, and the valid indices stop at
        // colorList.size - 1, so with three options loaded a tap on rbFour (index 3) is rejected
        // here.
        if (index !in colorList.indices) {
            (v as? RadioButton)?.isChecked = false
            return@OnClickListener
        }
        (findViewById<RadioButton>(R.id.rbTwo)).isChecked = false
        (findViewById<RadioButton>(R.id.rbThree)).isChecked = false
        (findViewById<RadioButton>(R.id.rbFour)).isChecked = false
        (findViewById<RadioButton>(R.id.rbFive)).isChecked = false
        (findViewById<RadioButton>(R.id.rbOne)).isChecked = false
        (v as? RadioButton)?.isChecked = true
        if (mTag == null) {
            mTag = Tag()
            mTag!!.tag = "我是预览样式"
        }
        // The when compares the clicked view with each button in turn, so rbFive falls to the last
        // option.
        mTag!!.bg = when (v) {
            (findViewById(R.id.rbOne) as RadioButton) -> colorList[0]
            (findViewById(R.id.rbTwo) as RadioButton) -> colorList[1]
            (findViewById(R.id.rbThree) as RadioButton) -> colorList[2]
            (findViewById(R.id.rbFour) as RadioButton) -> colorList[3]
            else -> colorList[4]
        }
        // Redraws the preview with the new background while keeping the text already shown.
        findViewById<TagTextView>(R.id.tvPreviewTag).setCusTagBack(mTag!!, findViewById<TagTextView>(R.id.tvPreviewTag).text.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_custom_tag)
        mineVM = ViewModelProviders.of(this).get(MineVM::class.java)
        // LiveData keeps its latest value and hands it to an observer once that observer becomes
        // active, so a reply arriving before the observe call further down is not lost.
        mineVM?.requestCustomTag(FCAccount.mInstance.uid!!)
        (findViewById<RadioButton>(R.id.rbOne)).setOnClickListener(radioClickListener)
        (findViewById<RadioButton>(R.id.rbTwo)).setOnClickListener(radioClickListener)
        (findViewById<RadioButton>(R.id.rbThree)).setOnClickListener(radioClickListener)
        (findViewById<RadioButton>(R.id.rbFour)).setOnClickListener(radioClickListener)
        (findViewById<RadioButton>(R.id.rbFive)).setOnClickListener(radioClickListener)
        // Fallback preview with placeholder text and a fixed background, reused below when the
        // server returns no saved tag.
        val customTag = Tag()
        customTag.tag = "我是预览样式"
        customTag.bg = "FB0F1E"
        (findViewById<TagTextView>(R.id.tvPreviewTag)).setCusTag(customTag)
        inputKeyBoard = (mContext.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        mineVM?.requestCustomTag?.observe(this, Observer { liveResultData ->
            liveResultData?.let {
                if (it.data != null) {
                    // Only the first five options get a button; any beyond index 4 are still added
                    // to colorList, but no radio shows them.
                    if (it.data.bgOptions.isNotNullAndEmpty()) {
                        colorList.addAll(it.data.bgOptions!!)
                        it.data.bgOptions!!.forEachIndexed { index, s ->
                            when (index) {
                                0 -> findViewById<RadioButton>(R.id.rbOne).setRadioButtonBa(s, it.data.tag)
                                1 -> findViewById<RadioButton>(R.id.rbTwo).setRadioButtonBa(s, it.data.tag)
                                2 -> findViewById<RadioButton>(R.id.rbThree).setRadioButtonBa(s, it.data.tag)
                                3 -> findViewById<RadioButton>(R.id.rbFour).setRadioButtonBa(s, it.data.tag)
                                4 -> findViewById<RadioButton>(R.id.rbFive).setRadioButtonBa(s, it.data.tag)
                            }
                        }
                    }
                    (findViewById<TextView>(R.id.tvExplain))?.text = it.data.msg
                    (findViewById<TextView>(R.id.tvNext))?.isEnabled = it.data.enable
                    (findViewById<CusEditText>(R.id.dtInputTag))?.isEnabled = it.data.enable
                    // A saved tag counts only if its text is non-empty; it then becomes mTag, so
                    // later colour taps and typing restyle it.
                    if (it.data.tag != null && it.data.tag.tag?.notEmpty() == true) {
                        mTag = it.data.tag
                        // 展示用户之前编辑过的自定义标签
                        (findViewById<CusEditText>(R.id.dtInputTag))?.setText(it.data.tag.tag)
                        findViewById<TagTextView>(R.id.tvPreviewTag).setCusTag(it.data.tag)
                    } else {
                        // hint "不得含有come及违规文字"
                        (findViewById<CusEditText>(R.id.dtInputTag))?.hint = "不得含有come及违规文字"
                        findViewById<TagTextView>(R.id.tvPreviewTag).setCusTag(customTag)
                    }
                    // The confirm text colour follows the same enable flag as its clickability.
                    val color = if (it.data.enable) {
                        ContextCompat.getColor(this@CustomTagActivity, R.color.black)
                    } else {
                        ContextCompat.getColor(this@CustomTagActivity, R.color.primary_dark)
                    }
                    (findViewById<TextView>(R.id.tvNext))?.setTextColor(color)
                } else if (it.error != null) {
                    createToast("${it.error.message}")
                }
            }
        })
        (findViewById<ImageView>(R.id.ivCancel))?.setOnClickListener {
            // The keyboard is hidden before finish, while the focused view still has a window
            // token.
            if (Utils.isFastClick()) {
                hideMsgInputKeyboard()
                finish()
            }
        }
        (findViewById<TextView>(R.id.tvNext))?.setOnClickListener {
            if (Utils.isFastClick()) {
                showProgressBar()
                // The checked child's position in rgGroup is used as the colorList index, so the
                // group's children must be the radio buttons in the same order as the options.
                val childCount = (findViewById<ConstraintLayout>(R.id.rgGroup))?.childCount
                for (i in 0 until childCount!!) {
                    val childAt = (findViewById<ConstraintLayout>(R.id.rgGroup)).getChildAt(i)
                    if ((childAt as RadioButton).isChecked) {
                        color = colorList[i]
                    }
                }
                // The raw input text is sent as is; the progress bar shown above is hidden by the
                // setCustomTag observer whether the reply holds data or an error.
                mineVM?.setCustomTag(FCAccount.mInstance.uid!!, (findViewById<CusEditText>(R.id.dtInputTag)).text.toString(), color)
            }
        }
        (findViewById<CusEditText>(R.id.dtInputTag))?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(s: Editable?, content: String) {
                // Clearing the input resets the preview to its default look and brings the hint
                // back.
                if (content.isNullOrBlank() && content.isEmpty()) {
                    findViewById<TagTextView>(R.id.tvPreviewTag).setDefaultTag()
                    (findViewById<CusEditText>(R.id.dtInputTag))?.hint = "不得含有come及违规文字"
                } else {
                    // With a tag in hand, the new text is drawn on that tag's background; without
                    // one, only the preview text changes.
                    if (mTag != null) {
                        findViewById<TagTextView>(R.id.tvPreviewTag).setCusTagBack(mTag!!, content)
                    } else {
                        findViewById<TagTextView>(R.id.tvPreviewTag).text = content
                    }
                }
            }
        })
        mineVM?.setCustomTag?.observe(this, Observer { liveResultData ->
            hideProgressBar()
            liveResultData?.let {
                if (it.data != null) {
                    // 用户修改自定义标签后服务器存储的新依据
                    (findViewById<CusEditText>(R.id.dtInputTag)).text?.clear()
                    if (it.data.tag != null) {
                        (findViewById<CusEditText>(R.id.dtInputTag))?.setText(it.data.tag.tag)
                        findViewById<TagTextView>(R.id.tvPreviewTag).setCusTag(it.data.tag)
                    }
                    // Listeners on this key can reload the user info; the screen closes only on
                    // success, so an error leaves the input in place for another try.
                    LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO").post("EVENT_CHANGE_USER_INFO")
                finish()
                } else if (it.error != null) {
                    createToast("${it.error.message}")
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        hideMsgInputKeyboard()
    }

    private fun hideMsgInputKeyboard() {
        // Hiding is skipped when the window's soft input mode is the hidden state, and it also
        // needs a focused view for its window token, so nothing happens when no view has focus.
        if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            (mContext as Activity).currentFocus?.let {
                inputKeyBoard?.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    override fun onBackPressed() {
        // The keyboard is hidden after super, which has already begun finishing the activity.
        super.onBackPressed()
        hideMsgInputKeyboard()
    }

    private fun RadioButton.setRadioButtonBa(color: String, tag: Tag?) {
        background = CusTextViewStyle.getRoundStyle(color)
        // Pre-checks each button whose colour equals the saved tag's background, so a returning
        // user sees their earlier colour selected.
        if (tag != null && tag.bg == color) {
            isChecked = true
        }
    }
}
