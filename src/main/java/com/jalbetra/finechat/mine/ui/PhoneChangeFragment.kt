/*
 * Screen for changing or binding the account phone number with an SMS code. The user types a
 * number and requests a code through MineVM; a successful phoneCodeResult starts a 60-second
 * resend countdown held in disposable, whose presence also keeps the send button disabled. A code
 * of four or more characters enables confirm, which sends the number and code; a successful
 * phoneBindingResult saves the number into the current account, closes the activity and posts
 * EVENT_CHANGE_PERSONAL_PHONE. When opened with origin ORIGIN_CHAT, the bind outcome, or leaving
 * without one, is reported through LogUploadHelper.
 */
package com.jalbetra.finechat.mine.ui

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
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.data.Countries
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.vm.MineVM
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 修改手机号码页面
 */
class PhoneChangeFragment : BaseFragment() {
    /**
     * Running countdown subscription, or null when no countdown is active; the phone watcher reads
     * this to decide whether the send button may be enabled.
     */
    var disposable: Disposable? = null

    /**
     * Number read from the input at the latest code request or confirm tap; the bind success
     * handler writes this value into the saved account.
     */
    private var phone = ""
    /**
     * Empty when the argument is absent, which makes shouldReport false.
     */
    private var origin = ""

    private val profileVM: MineVM by lazy {
        ViewModelProviders.of(this)[MineVM::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        origin = arguments?.getString(EXTRA_ORIGIN) ?: ""

        // Progress is hidden first because both getPhoneCode and any failure path showed it.
        profileVM.phoneCodeResult.observe(this@PhoneChangeFragment, Observer<LiveResult<Any>> {
                hideProgressBar()
                if (it?.error == null) {
                    createToast(getString(R.string.login_phone_code_success))

                    val tvGetVerificationCode = requireView().findViewById<TextView>(R.id.tvGetVerificationCode)
                    tvGetVerificationCode?.isEnabled = false

                    // 60秒倒计时，结束后恢复发送按钮
                    disposable?.dispose()
                    // interval first emits 0 after one second, then 1, 2, and so on, so time
                    // counts 60, 59 ... down; at tick 60, about 61 seconds after success, the
                    // button is restored and the subscription cleared.
                    disposable = Observable.interval(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            val time = 60L - it
                            requireView().findViewById<TextView>(R.id.tvGetVerificationCode)?.text =
                                getString(R.string.login_resend_phone_code, time)
                            if (it.toInt() == 60) {
                                requireView().findViewById<TextView>(R.id.tvGetVerificationCode)?.isEnabled = true
                                requireView().findViewById<TextView>(R.id.tvGetVerificationCode)?.text = getString(R.string.login_send_phone_code)
                                disposable?.dispose()
                                disposable = null
                            }
                        }
                } else {
                    createToast(it?.error?.message.toString())
                }
            })

        // Result of phoneBinding; this drives the success path and the chat-origin report.
        profileVM.phoneBindingResult.observe(this, Observer<LiveResult<Any>> {
            // Set before the null check, so even a null result counts as a bind attempt and
            // suppresses the leave report in onDestroyView.
            hasTriggerBind = true

            hideProgressBar()

            it ?: return@Observer

            // Stays 0 on success and on errors that are not ErrorResponseException, so only server
            // error responses report a non-zero code.
            var errCode = 0
            if (it.error != null) {
                if (it.error is ErrorResponseException) {
                    errCode = it.error.code
                }
                createToast(it.error?.message.toString())
            } else {
                // 更新AccountInfo中的手机号码
                val account = FCAccount.mInstance.curAccount!!
                account.shouldBindPhone = false
                account.user?.phone = phone
                FCAccount.mInstance.saveAccount(account)

                mActivity?.finish()
                // Other screens showing the phone number listen for this event to refresh.
                LiveEventBus.get<Any>("EVENT_CHANGE_PERSONAL_PHONE").post("EVENT_CHANGE_PERSONAL_PHONE")
            }

            if (shouldReport()) {
                LogUploadHelper.instance.report(
                    "chat_binding",
                    "chat_binding_" + FCAccount.instance.uid,
                    errCode
                )
            }
        })

        //国际区号选择监听
        LiveEventBus.get<Any>("EVENT_SELECTOR_INTERNATIONAL").observe(this, Observer {
            // Only a Countries payload updates the label; the chosen area code is displayed but is
            // not sent by getPhoneCode or phoneBinding.
            if (it is Countries) {
                val areaCodeToChoose = requireView().findViewById<TextView>(R.id.tvAreaCodeToChoose)
                areaCodeToChoose?.text = it.phone_code
            }
        })
    }

    /**
     * True once any bind result has arrived during this fragment's life.
     */
    private var hasTriggerBind = false
    private fun shouldReport(): Boolean {
        return origin == ORIGIN_CHAT
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_change_phonoe, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.etPhoneContent)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextView>(R.id.tvGetVerificationCode).isEnabled =
                        RegexUtils.isMobileExact(s.toString())
                    // 已有线程在执行
                    requireView().findViewById<TextView>(R.id.tvGetVerificationCode).isEnabled =
                        disposable == null
                    // The clear icon appears only for text with at least one non-whitespace
                    // character.
                    if (s != null && s.isNotEmpty() && !s.isBlank()) {
                        requireView().findViewById<ImageView>(R.id.ivPhoneClear).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.ivPhoneClear).visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

        requireView().findViewById<EditText>(R.id.etVerificationCode)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Confirm becomes usable at four characters, e.g. "123" keeps it disabled and
                    // "1234" enables it.
                    if (s != null && s.length >= 4) {
                        isEnableClick(true)
                    } else {
                        isEnableClick(false)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })

        requireView().findViewById<TextView>(R.id.tvChangeConfirm)?.setOnClickListener {
            phoneBinding()
        }

        requireView().findViewById<ImageView>(R.id.ivPhoneClear)?.setOnClickListener {
            clearPhone()
        }

        requireView().findViewById<TextView>(R.id.tvGetVerificationCode)?.setOnClickListener {
            //防止未输入手机号点击，获取验证码
            if (requireView().findViewById<EditText>(R.id.etPhoneContent).text.isNullOrEmpty()) {
                createToast("请输入手机号码")
                return@setOnClickListener
            }
            if (!RegexUtils.isMobileExact(requireView().findViewById<EditText>(R.id.etPhoneContent).text)) {
                createToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            getPhoneCode()
        }

        requireView().findViewById<TextView>(R.id.tvAreaCodeToChoose)?.setOnClickListener {
            // Opens the selector only when Utils.isFastClick returns true.
            if (Utils.isFastClick()) {
                val bundle = Bundle()
                bundle.putSerializable(
                    "EXTRA_FRAGMENT_CLS",
                    InternationalNumberFragment::class.java
                )
                // InternationalNumberFragment is hosted in StartFragmentActivity; its choice comes
                // back through EVENT_SELECTOR_INTERNATIONAL, observed in onCreate.
                StartFragmentActivity.startActivity(mActivity, bundle)
            }
        }
    }

    /**
     * Sends the typed number and code to MineVM and shows progress until phoneBindingResult
     * arrives.
     */
    private fun phoneBinding() {
        phone = requireView().findViewById<EditText>(R.id.etPhoneContent).text.toString()
        profileVM.phoneBinding(context, phone, requireView().findViewById<EditText>(R.id.etVerificationCode)?.text.toString())
        showProgressBar()
    }

    /**
     * Requests a code with the binding action; phoneCodeResult hides progress and starts the
     * countdown.
     */
    private fun getPhoneCode() {
        phone = requireView().findViewById<EditText>(R.id.etPhoneContent)?.text.toString()
        profileVM.getPhoneCode(context, phone, PHONE_CODE_ACTION_BINDING)
        showProgressBar()
    }

    private fun clearPhone() {
        requireView().findViewById<EditText>(R.id.etPhoneContent)?.setText("")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so that no tick calls requireView after the view is gone.
        disposable?.dispose()
        disposable = null

        // Leaving without any bind result is reported with code 1 for chat-origin bindings.
        if (!hasTriggerBind && shouldReport()) {
            LogUploadHelper.instance.report(
                "chat_binding",
                "chat_binding_" + FCAccount.instance.uid,
                1
            )
        }
    }

    /**
     * Sets both flags so that the button neither reacts to taps nor looks active.
     */
    private fun isEnableClick(isTrue: Boolean) {
        requireView().findViewById<TextView>(R.id.tvChangeConfirm).isClickable = isTrue
        requireView().findViewById<TextView>(R.id.tvChangeConfirm).isEnabled = isTrue
    }

    companion object {
        /**
         * Action value sent to MineVM.getPhoneCode to request a code for binding.
         */
        const val PHONE_CODE_ACTION_BINDING = "binding"

        /**
         * Argument key for the screen that opened this fragment.
         */
        const val EXTRA_ORIGIN = "EXTRA_ORIGIN"

        /**
         * Origin value that turns on chat_binding reporting.
         */
        const val ORIGIN_CHAT = "ORIGIN_CHAT"

        /**
         * Creates the fragment without arguments, so origin stays empty and nothing is reported.
         */
        @JvmStatic
        fun newInstance() = PhoneChangeFragment()
    }
}
