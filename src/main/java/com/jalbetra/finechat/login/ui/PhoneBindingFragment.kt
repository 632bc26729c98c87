/*
 * Lets a signed-in user bind a phone number: they type a number, request a verification code, type
 * the code and confirm. Requests go through LoginVM. Two LiveData observers registered in onCreate
 * react to the results by showing toasts, hiding the progress bar and navigating. The shared
 * disposable holds a 60-second resend countdown, and the send button's enabled state depends on
 * it. The EXTRA_SHOW_SKIP argument decides whether the screen offers skip, which goes straight to
 * MainActivity, or back, which logs out and closes.
 */
package com.jalbetra.finechat.login.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.blankj.utilcode.util.RegexUtils
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.vm.LoginVM
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class PhoneBindingFragment : BaseFragment(), View.OnClickListener,
    CommonFragmentActivity.ICommonFragment {

    companion object {

        /**
         * Boolean argument key read in onCreate; when it is absent the default false is kept, so
         * the back button is shown instead of skip.
         */
        const val EXTRA_SHOW_SKIP = "EXTRA_SHOW_SKIP"

        /**
         * Sets no arguments, so an instance made here shows the back button and not skip.
         */
        @JvmStatic
        fun newInstance(): PhoneBindingFragment = PhoneBindingFragment()
    }

    /**
     * Non-null only while the resend countdown runs; the phone-number watcher checks it so that
     * typing a valid number cannot re-enable the send button mid-countdown.
     */
    var disposable: Disposable? = null
    private var showSkip = false
    /**
     * Lazy, so the ViewModel scoped to this fragment is first obtained when onCreate registers the
     * observers.
     */
    private val loginVM: LoginVM by lazy {
        ViewModelProviders.of(this)[LoginVM::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showSkip = it.getBoolean(EXTRA_SHOW_SKIP, showSkip)
        }

        // Observed with the fragment as owner, so the observer lives as long as the fragment, not
        // its view; the requireView calls inside assume a view exists when a result arrives.
        loginVM.phoneCodeResult.observe(this, Observer<LiveResult<Any>> {
            hideProgressBar()
            if (it != null) {
                if (it.data != null) {
                    createToast(getString(R.string.login_phone_code_success))
                    requireView().findViewById<TextView>(R.id.login_send_phone_code)?.setEnabled(false)
                    requireView().findViewById<TextView>(R.id.login_send_phone_code)?.setClickable(false)
                    // Count down 60 seconds before the code can be requested again
                    disposable?.dispose()
                    // The interval emits 0, 1, 2, and so on, once a second, starting after one
                    // second, so the label first reads 60 and reads 0 when the tick equals 60,
                    // about 61 seconds after the code was sent.
                    disposable = Observable.interval(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Long> {
                            override fun accept(it: Long) {
                                val time = 60 - it
                                requireView().findViewById<TextView>(R.id.login_send_phone_code)?.setText(
                                    resources.getString(
                                        R.string.login_resend_phone_code,
                                        time
                                    )
                                )
                                // At tick 60 the button is restored and the subscription disposes
                                // itself; nulling the field lets the phone watcher enable the
                                // button again.
                                if (it.toInt() == 60) {
                                    requireView().findViewById<TextView>(R.id.login_send_phone_code)
                                        ?.setEnabled(true)
                                    requireView().findViewById<TextView>(R.id.login_send_phone_code)?.isClickable = true
                                    requireView().findViewById<TextView>(R.id.login_send_phone_code)
                                        ?.setText(getString(R.string.login_send_phone_code))
                                    disposable?.dispose()
                                    disposable = null
                                }
                            }
                        })
                } else if (it.error != null) {
                    createToast(it.error!!.message)
                }
            }
        })

        loginVM.phoneBindingResult.observe(this, Observer<LiveResult<Any>> {
            hideProgressBar()
            if (it != null) {
                if (it.data != null) {
                    createToast(getString(R.string.login_phone_binding_success))
                    // 手机号绑定成功 直接进入首页即可
                    val curAccount = FCAccount.mInstance.curAccount
                    // The account is updated and home is opened only when a current account
                    // exists; with none, only the success toast appears and the screen stays.
                    curAccount?.let {
                        curAccount.shouldBindPhone = false
                        // phone holds the number captured when confirm was pressed, not the
                        // field's current text.
                        curAccount.user?.phone = phone
                        FCAccount.mInstance.saveAccount(curAccount)
                        goHome()
                    }
                } else if (it.error != null && it.error is ErrorResponseException) {
                    createToast(it.error.msg)
                } else if (it.error != null) {
                    createToast(it.error!!.message)
                }
            }
        })
    }

    /**
     * The !! operators throw if there is no current account or its uid is null; the IM login runs
     * before MainActivity starts and this activity finishes.
     */
    private fun goHome() {
        val curAccount = FCAccount.mInstance.curAccount
        TIMControl.imLogin(curAccount!!.uid!!, curAccount.sig)
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_phone_code, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All five clickable views share this fragment as listener and are told apart in onClick.
        requireView().findViewById<ImageView>(R.id.login_phone_clear)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.login_send_phone_code)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.login_confirm)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.login_back)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_skip)?.setOnClickListener(this)

        if (showSkip) {
            requireView().findViewById<ImageView>(R.id.login_back).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_skip).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.login_back).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_skip).visibility = View.GONE
        }

        requireView().findViewById<EditText>(R.id.login_phone)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The button is enabled only when RegexUtils accepts the text as an exact mobile
                // number and no countdown runs; invalid text disables it even mid-countdown.
                if (RegexUtils.isMobileExact(s.toString())) {
                    if (disposable == null) {
                        requireView().findViewById<TextView>(R.id.login_send_phone_code)
                            ?.setClickable(true)
                        requireView().findViewById<TextView>(R.id.login_send_phone_code)
                            ?.setEnabled(true)
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.login_send_phone_code)
                        ?.setClickable(false)
                    requireView().findViewById<TextView>(R.id.login_send_phone_code)
                        ?.setEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        requireView().findViewById<EditText>(R.id.login_phone_code)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Confirm becomes enabled once the code has at least four characters: "1234"
                // enables it, "123" disables it.
                requireView().findViewById<TextView>(R.id.login_confirm)?.setEnabled(
                    s != null && s.length >= 4
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Disposing here stops timer ticks from calling requireView after the view is gone; the
     * observers from onCreate stay registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
        disposable = null
    }

    override fun onClick(v: View) {
        // The clicked view is compared against freshly looked-up views to pick the action.
        if (v == requireView().findViewById<ImageView>(R.id.login_phone_clear)) {
            clearPhone()
        } else if (v == requireView().findViewById<TextView>(R.id.login_send_phone_code)) {
            val phoneValue = requireView().findViewById<EditText>(R.id.login_phone)
            // Checked again because the countdown's end re-enables the button whatever number is
            // in the field.
            if (RegexUtils.isMobileExact(phoneValue.text.toString())) {
                getPhoneCode()
            } else {
                createToast("请输入正确的手机号")
            }
        } else if (v == requireView().findViewById<TextView>(R.id.login_confirm)) {
            phoneBinding()
        } else if (v == requireView().findViewById<ImageView>(R.id.login_back)) {
            // Back logs the account out entirely before closing the activity.
            FCAccount.mInstance.logout()
            activity?.finish()
        } else if (v == requireView().findViewById<TextView>(R.id.btn_skip)) {
            gotoHome()
        }
    }

    private fun gotoHome() {
        val curAccount = FCAccount.mInstance.curAccount
        TIMControl.imLogin(curAccount!!.uid!!, curAccount.sig)
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }

    /**
     * Returning true tells the host the back press was handled; with skip shown, back acts as
     * skip, otherwise false leaves the default handling.
     */
    override fun onBackPressed(): Boolean {
        return if (showSkip) {
            gotoHome()
            true
        } else {
            false
        }
    }

    /**
     * Last number used for a code request or binding; the binding observer saves it to the
     * account.
     */
    private var phone: String = ""
    private fun phoneBinding() {
        phone = requireView().findViewById<EditText>(R.id.login_phone).text.toString()
        loginVM.phoneBinding(
            context,
            phone,
            requireView().findViewById<EditText>(R.id.login_phone_code)?.text.toString()
        )
        showProgressBar()
    }

    private fun getPhoneCode() {
        phone = requireView().findViewById<EditText>(R.id.login_phone)?.text.toString()
        // The "binding" argument is passed to the ViewModel with the number, alongside the
        // context.
        loginVM.getPhoneCode(context, phone, "binding")
        showProgressBar()
    }

    private fun clearPhone() {
        requireView().findViewById<EditText>(R.id.login_phone)?.setText("")
    }
}
