/*
 * Lets the user edit a short introduction. The text passed in the arguments under EXTRA_CONTENT
 * fills the input field when the view is created. Tapping the title bar's right-hand text returns
 * the edited text to the caller as an activity result, under the same key, and closes the host
 * activity. onViewCreated prepares the field and onTitleBarInited wires up the finishing action.
 */
package com.jalbetra.finechat.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.input.MaxLinesInputFilter
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.widget.BaseTitleBar

class PersonalIntroductionFragment : BaseFragment(), ITitleBar {
    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("修改简介")
        titleBar.tvRightText?.setText("完成")
        titleBar.tvRightText?.visibility = View.VISIBLE
        titleBar.tvRightText?.setTextColor(titleBar.getColor(R.color.black))
        titleBar.tvRightText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val returnIntent = Intent()
                // The field is looked up at click time through requireView, which throws if the
                // fragment no longer has a view.
                val content = requireView().findViewById<CusEditText>(R.id.etInputContent)
                returnIntent.putExtra(EXTRA_CONTENT, content.text.toString())
                // The result is set on the host activity before finish, so the caller that
                // launched it for result receives RESULT_OK with the text.
                this@PersonalIntroductionFragment.activity?.setResult(Activity.RESULT_OK, returnIntent)
                this@PersonalIntroductionFragment.activity?.finish()
            }
        })
    }

    companion object{
        /**
         * One key serves both as the incoming argument and as the returned extra.
         */
        const val EXTRA_CONTENT = "EXTRA_CONTENT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_personal_introduction, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val content=arguments?.getString(EXTRA_CONTENT)
        // Assigning filters replaces any input filters set in the layout with this single
        // MaxLinesInputFilter built with 7.
        requireView().findViewById<CusEditText>(R.id.etInputContent).filters= arrayOf(MaxLinesInputFilter(7))
        // Missing arguments or a missing key both leave the field empty.
        requireView().findViewById<CusEditText>(R.id.etInputContent).setText(if(content==null) "" else content)
        // The keyboard will not resize or pan the window, and the setting stays on the host
        // activity's window after this fragment is gone.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

}
