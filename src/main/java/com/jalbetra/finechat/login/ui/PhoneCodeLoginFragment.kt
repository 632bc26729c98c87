/*
 * Drives the SMS-code step of phone login for the number passed in the PHONE argument. It requests
 * a code as soon as it is created, then reacts to three LoginVM LiveData results. A successful
 * code request starts a one-second RxJava interval that counts a 60-second resend wait down.
 * changeBtnState combines the typed code length and the remaining time into the confirm button's
 * label and enabled state, and that one button either submits the code or asks for a new one. A
 * login result either opens a confirmation dialog or posts EVENT_LOGIN_SUCCESS and calls goNext.
 */
package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongzue.dialog.v3.CustomDialog
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.jalbetra.finechat.login.vm.LoginVM
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_phone_code_login.*

class PhoneCodeLoginFragment : PhoneLoginBaseFragment(), View.OnClickListener {

    companion object{
        const val PHONE = "PHONE"
    }

    // Scoped to this fragment, so the observers and the click handlers share one instance.
    internal val loginVM by lazy { ViewModelProviders.of(this).get(LoginVM::class.java) }
    private val mPhone: String? by lazy { arguments?.get(PHONE) as? String }
    private var timerConsumer: Consumer<Long>? = null
    // The running countdown; it is disposed before a new one starts and in onDestroyView.
    private var disposable: Disposable? = null
    // Seconds left before a new code may be requested; 0 means the send button is offered.
    private var restTime = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Answers to getPhoneCode: data means the code was sent, otherwise the error message is
        // toasted.
        loginVM.phoneCodeResult.observe(this, androidx.lifecycle.Observer {
            hideProgressBar()
            it?.apply {
                data?.apply {
                    createToast(getString(R.string.login_phone_code_success))

                    login_send_code_to.text = getString(R.string.login_send_code_to, mPhone)
                    login_confirm.isEnabled = false
                    lazyInitConsumer()

                    // Stops any countdown still running, so a resend does not leave two intervals
                    // driving restTime.
                    disposable?.dispose()
                    // Ticks start at 0 one second after subscribing and are delivered on the main
                    // thread, because the consumer writes views.
                    disposable = Observable.interval(1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(timerConsumer)
                } ?: kotlin.run {
                    error?.apply { createToast(this.message) }
                }
            }
        })

        // A second success path, separate from loginResult, that posts EVENT_LOGIN_SUCCESS and
        // moves on without a dialog.
        loginVM.cancellation.observe(this, Observer {
            it?.apply {
                data?.apply {
                    LogUtils.i("手机号登录成功", this)
                    LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                    goNext()
                } ?: kotlin.run {
                    error?.apply { createToast(this.message) }
                }
            }
        })

        loginVM.loginResult.observe(this, Observer {
            hideProgressBar()
            it?.apply {
                data?.apply {
                    // For an account flagged isLogout the user must confirm in a dialog; only its
                    // confirm button calls isConfirmQuitOrLogout, and cancel just closes it.
                    if (this.isLogout) {
                        CustomDialog.show(mActivity as AppCompatActivity?, R.layout.dialog_custom_logout_cancel) { dialog, v2 ->
                            val cancel = v2.findViewById<TextView>(R.id.tv_cancel)
                            val quit = v2.findViewById<TextView>(R.id.tv_confirm)
                            cancel.setOnClickListener { dialog.doDismiss() }
                            quit.setOnClickListener {
                                loginVM.isConfirmQuitOrLogout()
                                dialog.doDismiss()
                            }
                        }
                    } else {
                        LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                        goNext()
                    }
                } ?: kotlin.run {
                    error?.apply { createToast(this.message) }
                }
            }
        })

        // Runs on every onCreate, so opening this fragment sends a code at once; mPhone must be
        // set, or the !! in getPhoneCode throws.
        getPhoneCode()
    }

    private fun lazyInitConsumer() {
        if (timerConsumer == null) {
            timerConsumer = Consumer<Long> {
                // Keeps ticks that arrive after the fragment is detached from touching its views.
                if (isDetached) {
                    return@Consumer
                }
                // Maps tick n to 60 - n seconds left: tick 0 gives 60, tick 59 gives 1 and tick 60
                // gives 0.
                restTime = 60 - it.toInt()

                // At tick 60 the count has reached 0, so the interval is stopped and the
                // changeBtnState call below offers sending again.
                if (it.toInt() == 60) {
                    disposable?.dispose()
                    disposable = null
                }
                changeBtnState()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_code_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        login_phone_code_clear.setOnClickListener(this)
        login_confirm.setOnClickListener(this)

        login_phone_code.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
                super.onTextChanged(s, start, before, count)
                changeBtnState()
            }
        })
        // Pops this fragment's back-stack entry, tagged with its class name, and every entry above
        // it; nothing happens when the host is another activity.
        login_back.setOnClickListener {
            mActivity?.apply {
                if (this is PhoneLoginActivity) {
                    this.supportFragmentManager?.popBackStackImmediate(
                            PhoneCodeLoginFragment::class.java.name,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
            }
        }
    }

    private fun changeBtnState() {
        // Four or more typed characters win over the countdown, so a code typed at restTime 30
        // shows an enabled confirm. With fewer characters the button stays disabled and shows the
        // countdown until restTime reaches 0.
        if (login_phone_code.text.length >= 4) {
            login_confirm.text = getString(R.string.confirm)
            login_confirm.isEnabled = true
        } else if (restTime != 0) {
            login_confirm.isEnabled = false
            login_confirm.text = getString(R.string.login_resend_phone_code, restTime)
        } else {
            login_confirm.isEnabled = true
            login_confirm.text = getString(R.string.login_send_phone_code)
        }
    }

    // The countdown must stop here because its consumer writes views that are gone after this
    // point.
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.apply {
            dispose()
        }
        disposable = null
    }

    override fun onClick(v: View) {
        when (v) {
            login_phone_code_clear -> clearCode()
            login_confirm -> {
                // Uses the same four-character threshold as changeBtnState, so the click matches
                // the label shown.
                if (login_phone_code.text.length >= 4) phoneLogin() else getPhoneCode()
            }
        }
    }

    private fun phoneLogin() {
        FCAccount.mInstance.curAccount?.apply { FCAccount.mInstance.lmqToken() }
        // Returns quietly when the phone or the code is missing, and no progress bar is shown.
        if (TextUtils.isEmpty(mPhone)) {
            return
        }

        if (TextUtils.isEmpty(login_phone_code.text)) {
            return
        }

        loginVM.phoneLogin(mActivity, mPhone!!, login_phone_code.text.toString())
        showProgressBar()
    }

    private fun getPhoneCode() {
        // Passes "login" as the code's purpose; the phoneCodeResult observer hides the progress
        // bar again.
        loginVM.getPhoneCode(mActivity, mPhone!!, "login")
        showProgressBar()
    }

    private fun clearCode() {
        login_phone_code.setText("")
    }
}
