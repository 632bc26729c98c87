/*
 * Inflates a title bar layout into this RelativeLayout, keeps references to its child views and
 * offers chainable setters that fill them and switch their visibility. Each setter returns this,
 * and changes only the views it names, so callers pick a mode by the order and mix of calls. For
 * example, setSearchText hides the title and logo, but setLeftText hides only the logo. The logo
 * button, cancel text, left text and right text all use this view as their click listener, and
 * each one closes the hosting Activity. Every constructor takes an AttributeSet, and every
 * constructor ends in the same init.
 */
package com.jalbetra.finechat.widget

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R

class BaseTitleBar : RelativeLayout, View.OnClickListener {

    private var mTitleBarView: View? = null

     var tvLeftText: TextView? = null

     var tvRightText: TextView? = null

    private var mTitleContentTv: TextView? = null
    /**
     * Holds a resource id, not a resolved colour value. init sets it to R.color.bg_main, and
     * setTitleBarBgResource replaces it so that getTitleBackgroundColor reports the last id
     * applied.
     */
    private var titleBackgroundColor: Int = 0
    fun getTitleBackgroundColor() = titleBackgroundColor
    var mImageLogo: ImageButton? = null
         set
    var mTextView: TextView? = null
    var mCusEditText: CusEditText? = null
    var mSearchView: View? = null
    var mImageAction:ImageView?=null
    var titleBarTag: TextView?=null
    var mTextAction: TextView?=null

    var mTitleContent:TextView?=null


    constructor(context: Context, attrs: AttributeSet) : super(
            context,
            attrs
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        init(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyleAttr: Int,
            defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    /**
     * Passing this as the root attaches the inflated children directly to this layout, so
     * findViewById can find them afterwards. An id that is missing from the layout leaves its
     * field null, and the setters skip that view through the safe calls.
     */
    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.include_base_title_bar, this)
        mTitleBarView = findViewById(R.id.layout_title_bar)

        mImageLogo = findViewById(R.id.title_right_iv)

        mTitleContent = findViewById(R.id.tv_title_bar_content)
        mTitleContentTv = findViewById(R.id.tv_little_title_content)
        titleBarTag = findViewById(R.id.tv_title_bar_tag)
        mTextAction = findViewById(R.id.btn_action)
        mImageAction = findViewById(R.id.img_action)
        mCusEditText = findViewById(R.id.title_location_search)
        mSearchView = findViewById(R.id.search)
        mTextView = findViewById(R.id.tv_title_cancel)
        tvRightText = findViewById(R.id.tvRightText)
        tvLeftText =findViewById(R.id.tvLeftText)
        mImageLogo?.setOnClickListener(this)
        mTextView?.setOnClickListener(this)
        tvLeftText?.setOnClickListener(this)
        tvRightText?.setOnClickListener(this)
        titleBackgroundColor = R.color.bg_main

    }

    /**
     * Shows the left text in the slot the logo button uses. Both close the Activity on click, so
     * only the label changes.
     */
    fun setLeftText(content: String):BaseTitleBar{
        tvLeftText?.visibility = View.VISIBLE
        mImageLogo?.visibility = View.GONE
        tvLeftText?.text = content
        return this
    }

    /**
     * Records the id before applying it, so the getter stays in step with what the bar shows.
     */
    fun setTitleBarBgResource(id: Int): BaseTitleBar {
        this.titleBackgroundColor = id
        mTitleBarView!!.setBackgroundResource(id)
         return this
    }

    fun setEdtextBgResource(id: Int):BaseTitleBar{
        mCusEditText?.setBackgroundResource(id)
        return this
    }

    fun setTitle(resId:Int):BaseTitleBar{
        mTitleContent?.setText(resId)
        return this
    }

    fun setTitle(title:String?):BaseTitleBar{
        mTitleContent?.text = title
        return this
    }

    /**
     * Only shows the image. No click listener is set here, so callers wire behaviour through
     * mImageAction themselves.
     */
    fun setActionImage(resId:Int):BaseTitleBar{
        mImageAction?.setImageResource(resId)
        mImageAction?.visibility=View.VISIBLE
        return this
    }

    fun setActionText(textContent:String):BaseTitleBar{
        mTextAction?.visibility=View.VISIBLE
        mTextAction?.text = textContent
        return this
    }

    fun setCancelText(textContent:String):BaseTitleBar{
        mTextView?.visibility=View.VISIBLE
        mTextView?.text = textContent
        return this
    }

    /**
     * Turns the bar into search mode by showing the edit field and its container and hiding the
     * logo and title. Only the hint is set, and any text already in the field is left as it is.
     */
    fun setSearchText(hint:String):BaseTitleBar{
        mCusEditText?.visibility=View.VISIBLE
        mSearchView?.visibility = View.VISIBLE
        mImageLogo?.visibility = View.GONE
        mTitleContent?.visibility = View.GONE
        mCusEditText?.hint = hint
        return this
    }

    /**
     * Same as the String overload, but takes a string resource id.
     */
    fun setActionText(resId:Int): BaseTitleBar {
        mTextAction?.visibility=View.VISIBLE
        mTextAction?.setText(resId)
        return this
    }

    /**
     * Views are matched by reference against the cached fields. Each branch acts only when the
     * view's context is an Activity, so a bar hosted in a wrapped or non-Activity context ignores
     * clicks.
     */
    override fun onClick(v: View) {

        if (v == mImageLogo) {
            if (context is Activity) {
                SystemUtils.hideKeyboard(context,v)
                (context as Activity).finish()
            }
        }
        else if (v==mTextView) {
            if (context is Activity) {
                // The cancel and right-text branches also empty the search field and call
                // losePoint before closing. The logo and left-text branches only hide the keyboard
                // and close.
                mCusEditText?.text?.clear()
                mCusEditText?.losePoint()
                SystemUtils.hideKeyboard(context,v)
                (context as Activity).finish()
            }
        }
        else if (v==tvLeftText) {
            if (context is Activity) {
                SystemUtils.hideKeyboard(context,v)
                (context as Activity).finish()
            }
        }
        else if (v==tvRightText) {
            if (context is Activity) {
                mCusEditText?.text?.clear()
                mCusEditText?.losePoint()
                SystemUtils.hideKeyboard(context,v)
                (context as Activity).finish()
            }
        }

    }

}
