/*
 * Runs the password step of a phone login. It reads the phone number from its arguments, sends
 * taps on three views to one click handler, and reacts to results that a fragment-scoped LoginVM
 * publishes through LiveData. A confirm tap with a non-empty password field calls phoneLogin and
 * shows the progress bar. The login-result observers then hide the bar and do one of three things:
 * post a success event and advance, open a dialog for an account flagged isLogout, or toast the
 * error. A data-bearing cancellation result calls phoneLogin again for the same number.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongzue.dialog.v3.CustomDialog
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.vm.LoginVM
import com.jalbetra.finechat.mine.model.Account

class PasswordLoginFragment : PhoneLoginBaseFragment(), View.OnClickListener {

    /**
     * Set in onCreate from the arguments, so reading it earlier throws an uninitialized-property
     * exception.
     */
    private lateinit var phone: String
    lateinit var loginVM: LoginVM
    /**
     * Written only when a login result carries an account flagged isLogout, just before the dialog
     * opens.
     */
    var account: Account? = null

    companion object {
        @JvmStatic
        fun newInstance(phone: String) : PasswordLoginFragment{
            return PasswordLoginFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_PHONE", phone)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! turns a missing "KEY_PHONE" argument into a NullPointerException while the
        // fragment is being created.
        phone = arguments?.getString("KEY_PHONE")!!
        // Scoped to this fragment, so all three observers and onClick share one LoginVM instance.
        loginVM = ViewModelProviders.of(this).get(LoginVM::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three views share this fragment as their listener. onClick tells them apart by
        // comparing the tapped view with each findViewById result.
        requireView().findViewById<TextView>(R.id.login_confirm).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.login_view_password).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.login_with_phone_code).setOnClickListener(this)

        // Both this observer and the one below receive every login result. This one acts only on
        // data without an error whose account is not flagged isLogout, and it hides the progress
        // bar in every case.
        loginVM.loginResult.observe(this, object : Observer<LiveResult<Account>> {
            override fun onChanged(result: LiveResult<Account>?) {
                if (result?.error == null && result?.data != null && result?.data?.isLogout != true) {
                    LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                    if (mActivity is PhoneLoginActivity)
                        (mActivity as PhoneLoginActivity).goNext()
                }
                hideProgressBar()
            }
        })

        // A cancellation result with data logs it and calls phoneLogin again. That outcome comes
        // back through both loginResult observers, but this path does not show the progress bar.
        // An error is toasted, and a null result is ignored.
        loginVM.cancellation.observe(this, object : Observer<LiveResult<Any>> {
            override fun onChanged(result: LiveResult<Any>?) {
                if (result != null) {
                    if (result.data != null) {
                        LogUtils.i("手机号登录成功", result.data)
                        loginVM.phoneLogin(context, phone, null)
                    } else if (result.error != null) {
                        CusToast.view(
                            mActivity, R.layout.toast_style, R.id.toast_tv,
                            result.error!!.message
                        )
                    }
                }
            }
        })

        // This observer hides the progress bar before branching, so the bar is cleared even for a
        // null result.
        loginVM.loginResult.observe(this, object : Observer<LiveResult<Account>> {
            override fun onChanged(result: LiveResult<Account>?) {
                hideProgressBar()
                if (result != null) {
                    if (result.data != null) {
                        // An account flagged isLogout posts no success event. The user must choose
                        // in the dialog instead.
                        if (result.data?.isLogout == true) {
                            account = result.data
                            CustomDialog.show(
                                mActivity as AppCompatActivity,
                                R.layout.dialog_custom_logout_cancel,
                                CustomDialog.OnBindView { dialog, view ->
                                    val tv_cancel =
                                        view.findViewById<TextView>(R.id.tv_cancel)
                                    val tv_logout =
                                        view.findViewById<TextView>(R.id.tv_logout)
                                    // Cancel only closes the dialog. The stored account and the
                                    // view model are left unchanged.
                                    tv_cancel.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            dialog.doDismiss()
                                        }
                                    })

                                    tv_logout.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            // The view model call runs before the dialog is
                                            // dismissed.
                                            loginVM.isConfirmQuitOrLogout()
                                            dialog.doDismiss()
                                        }
                                    })

                                })
                        } else {
                            LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                            // This unqualified goNext resolves on this fragment or its base class.
                            // The first observer instead calls it through mActivity.
                            goNext()
                        }
                    } else if (result.error != null) {
                        CusToast.view(
                            mActivity, R.layout.toast_style, R.id.toast_tv,
                            result.error!!.message
                        )
                    }
                }
            }

        })
    }

    override fun onClick(v: View) {
        if (v == requireView().findViewById<TextView>(R.id.login_confirm)) {
            val password = requireView().findViewById<EditText>(R.id.login_password)
            // Empty text returns with no message and no progress bar. Text made only of spaces
            // counts as non-empty.
            if (TextUtils.isEmpty(password.text))
                return
            loginVM.phoneLogin(context, phone, null)
            showProgressBar()
        } else if (v == requireView().findViewById<ImageView>(R.id.login_view_password)) {
            // isSelected holds the visibility state. The first tap turns false into true and shows
            // the password as plain text, and the next tap hides it again.
            requireView().findViewById<ImageView>(R.id.login_view_password).isSelected =
                !requireView().findViewById<ImageView>(R.id.login_view_password).isSelected
            if (requireView().findViewById<ImageView>(R.id.login_view_password).isSelected) {
                // After inputType changes, the selection is set to the text length, which puts the
                // cursor after the last character. For example, for "abc" it goes to index 3.
                requireView().findViewById<EditText>(R.id.login_password).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                requireView().findViewById<EditText>(R.id.login_password)
                    .setSelection(requireView().findViewById<EditText>(R.id.login_password).text.length)
            } else {
                requireView().findViewById<EditText>(R.id.login_password).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                requireView().findViewById<EditText>(R.id.login_password)
                    .setSelection(requireView().findViewById<EditText>(R.id.login_password).text.length)
            }
        } else if (v == requireView().findViewById<TextView>(R.id.login_with_phone_code)) {
            // Outside PhoneLoginActivity this tap does nothing.
            if (mActivity is PhoneLoginActivity) {
                val fragment = PhoneCodeLoginFragment()
                val bundle = Bundle()
                // PhoneCodeLoginFragment gets the number under the key "PHONE", not the
                // "KEY_PHONE" key this fragment reads.
                bundle.putString("PHONE", phone)
                fragment.arguments = bundle
                (mActivity as PhoneLoginActivity).goto_(fragment)
            }
        }
    }
}
