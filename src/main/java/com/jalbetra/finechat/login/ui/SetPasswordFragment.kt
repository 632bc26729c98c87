/*
 * Screen for choosing a password. A tap on confirm sends the typed text through
 * LoginVM.setPassword and shows a progress bar, and the observer registered in onCreate reacts to
 * setPasswordResult. On success it shows a toast, clears shouldSetPwd on the current account,
 * saves that account and advances through goNext. The progress bar is hidden whatever the outcome.
 * The observer is in place before any click can start a request, because onCreate runs before the
 * view exists.
 */
package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.vm.LoginVM

class SetPasswordFragment : PhoneLoginBaseFragment(), View.OnClickListener {

    private lateinit var loginVM: LoginVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginVM = ViewModelProviders.of(this).get(LoginVM::class.java)
        // Observed with the fragment itself as lifecycle owner, so delivery follows the fragment's
        // lifecycle rather than its view's.
        loginVM.setPasswordResult.observe(this, object : Observer<LiveResult<Any>> {
            override fun onChanged(t: LiveResult<Any>?) {
                // A null result also counts as success here, since t?.error is then null.
                if (t?.error == null){
                    CusToast.txt(R.string.login_set_password_success)
                    //保存登录信息
                    val curAccount = FCAccount.mInstance.curAccount
                    if(curAccount != null){
                        curAccount.shouldSetPwd = false
                        FCAccount.mInstance.saveAccount(curAccount)
                    }
                    goNext()
                }
                hideProgressBar()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.login_confirm).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.login_view_password).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if(v == requireView().findViewById<TextView>(R.id.login_confirm)){
            // An empty field sends nothing and shows no progress bar.
            if(TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.login_password).text)){
                return
            }
            loginVM.setPassword(context, requireView().findViewById<EditText>(R.id.login_password).text.toString())
            showProgressBar()
        }else if(v == requireView().findViewById<ImageView>(R.id.login_view_password)){
            // Only switches the field to visible text. The cursor is then moved to the end of what
            // was typed.
            requireView().findViewById<EditText>(R.id.login_password).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            requireView().findViewById<EditText>(R.id.login_password).setSelection(requireView().findViewById<EditText>(R.id.login_password).text.length)
        }
    }
    companion object {
        @JvmStatic
        fun newInstance() = SetPasswordFragment()
    }
}
