/*
 * First step of the phone flow. The user types a number, and the confirm button is enabled only
 * for numbers that pass the check in afterTextChanged. A tap stores the number in phone and calls
 * LoginVM.verifyPhone. The observer set up in onCreate reads the returned action: for login or
 * register it hands a PhoneCodeLoginFragment carrying the number under the "PHONE" key to the host
 * PhoneLoginActivity, and an error is shown as a toast. Phone is written before the request so the
 * observer can read it when the result arrives.
 */
package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.blankj.utilcode.util.RegexUtils
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.remote.resp.VerifyPhoneResp
import com.jalbetra.finechat.login.vm.LoginVM

class VerifyPhoneFragment : PhoneLoginBaseFragment(), View.OnClickListener {
    companion object {

        @Volatile
        private var INSTANCE: VerifyPhoneFragment? = null

        @JvmStatic
        fun newInstance(): VerifyPhoneFragment {
            return VerifyPhoneFragment()
        }

        fun getInstance(): VerifyPhoneFragment {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildFragment().also { INSTANCE = it }
            }
        }

        private fun buildFragment(): VerifyPhoneFragment {
            return VerifyPhoneFragment()
        }

        /**
         * Compared against VerifyPhoneResp.action to pick the branch in the observer.
         */
        const val ACTION_LOGIN = "login"
        const val ACTION_REGISTER = "register"
    }

    private var phone:String? = null
    /**
     * Created on first access, which is the observe call in onCreate.
     */
    private val loginVM: LoginVM by lazy {
        ViewModelProviders.of(this).get(LoginVM::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginVM.verifyPhoneResult.observe(this, object : Observer<LiveResult<VerifyPhoneResp>> {
            override fun onChanged(t: LiveResult<VerifyPhoneResp>?) {
                if(t!=null){
                    // Data takes priority: an error is toasted only when data is null, and a null
                    // result is ignored.
                    if(t.data!=null){
                        //纯判断走向
                        val fragment = PhoneCodeLoginFragment()
                        val bundle = Bundle()
                        if(ACTION_LOGIN == t.data?.action){
                            if(mActivity is PhoneLoginActivity){
                                //去登录界面
                                bundle.putString("PHONE", phone)
                                fragment.arguments = bundle
                                // For login, navigation is skipped when phone is null, while the
                                // register branch navigates regardless.
                                if(phone != null){
                                    (mActivity as PhoneLoginActivity).goto_(fragment)
                                }
                            }
                        }else if(ACTION_REGISTER == t.data?.action){
                            //提示验证码发送成功
                            createToast(getString(R.string.login_phone_code_success))
                            // For example, action "register" shows the code-sent toast and then
                            // opens the code screen; any other action string does nothing.
                            if(mActivity is PhoneLoginActivity){
                                //去输入验证码
                                bundle.putString("PHONE", phone)
                                fragment.arguments = bundle
                                (mActivity as PhoneLoginActivity).goto_(fragment)
                            }
                        }
                    }else if(t.error!=null){
                        createToast(t.error?.message)

                    }
                }
            }
        })
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_verify_phone, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<TextView>(R.id.login_confirm).setOnClickListener(this)

        requireView().findViewById<CusEditText>(R.id.login_phone)
            .setListener(object : CusEditText.CusEditListener {
                override fun afterTextChanged(s: Editable, phone: String) {
                    // Numbers beginning with this prefix enable the button without the
                    // mobile-number regex. Anything that fails both checks disables it, so clicks
                    // cannot reach verifyPhone.
                    if (phone.startsWith("1000000000")) {
                        requireView().findViewById<TextView>(R.id.login_confirm).isClickable= true
                        requireView().findViewById<TextView>(R.id.login_confirm).isEnabled= true
                    } else if (RegexUtils.isMobileExact(phone)) {
                        requireView().findViewById<TextView>(R.id.login_confirm).isClickable= true
                        requireView().findViewById<TextView>(R.id.login_confirm).isEnabled= true
                    } else {
                        requireView().findViewById<TextView>(R.id.login_confirm).isClickable= false
                        requireView().findViewById<TextView>(R.id.login_confirm).isEnabled= false
                    }
                }
            })
    }

    override fun onClick(v: View) {
        if (v == requireView().findViewById<TextView>(R.id.login_confirm)) {
            verifyPhone()
        }
    }

    private fun verifyPhone(){
        phone = requireView().findViewById<CusEditText>(R.id.login_phone).text.toString()
        // Empty input sends no request, though phone still keeps the text just read.
        if(TextUtils.isEmpty(phone)){
            return
        }
        phone?.let { loginVM.verifyPhone(it) }
    }

}
