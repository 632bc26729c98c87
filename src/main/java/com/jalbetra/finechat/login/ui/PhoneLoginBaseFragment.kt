/*
 * Base for the phone-login fragments: once the view exists, the login_back image finishes the host
 * activity, and goNext forwards to that activity's goNext. Both act only when the host is a
 * PhoneLoginActivity and otherwise do nothing.
 */
package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R

open class PhoneLoginBaseFragment : BaseFragment() {


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.login_back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (mActivity is PhoneLoginActivity) {
                        mActivity?.finish()
                    }
                }
            })
    }

    fun goNext(){
        if(mActivity is PhoneLoginActivity){
            (mActivity as PhoneLoginActivity).goNext()
        }
    }
}
