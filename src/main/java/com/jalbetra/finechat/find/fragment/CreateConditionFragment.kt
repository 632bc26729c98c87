/*
 * Shows the public and private channel-creation options and sends a tap on either one to the
 * category picker. Each onResume asks ChannelVM for the current account's creation conditions.
 * When the channel LiveData emits, the response is kept in data and its hint texts fill four
 * labels. A tap reads that stored response: if createEnable is 0, the option's smallHint appears
 * as a toast. Otherwise CreateChannelTypeFragment opens with mode 1 for public or 0 for private.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.remote.resp.ChannelConditionResp
import com.jalbetra.finechat.find.vm.ChannelVM

class CreateConditionFragment : BaseFragment() {
    private val channelData: ChannelVM by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }

    /**
     * Holds the last conditions response, which both click handlers read. While it is still null,
     * neither createEnable check matches, so taps open the picker.
     */
    private var data: ChannelConditionResp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelData.channel.observe(this, Observer {
            // A non-null payload of another type makes this cast throw. A null payload clears data
            // and leaves the labels as they were.
            data = it?.data as ChannelConditionResp?
            data?.run {
                // Titles take hint and descriptions take smallHint; a missing public or private
                // section sets that label's text to null.
                requireView().findViewById<TextView>(R.id.findCreatePublicChanneltitle)
                    ?.run {
                        text = data?.public?.hint
                    }

                requireView().findViewById<TextView>(R.id.findCreatePublicChannelDes)
                    ?.run {
                        text = data?.public?.smallHint
                    }

                requireView().findViewById<TextView>(R.id.findCreatePersionChanneltitle)
                    ?.run {
                        text = data?.private?.hint
                    }

                requireView().findViewById<TextView>(R.id.findCreatePersionChannelDes)
                    ?.run {
                        text = data?.private?.smallHint
                    }
            }
        })

        // Any STORAGE_CREATE_CHANNEL event triggers a new conditions request, whose result reaches
        // the observer above.
        LiveEventBus.get<Any>("STORAGE_CREATE_CHANNEL").observe(this, Observer {
            channelData.channelCondition(FCAccount.mInstance.uid)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.tab_find_create_channel, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.tabFindCreateChannelPublicL)
            ?.run {
                setOnClickListener {
                    // With createEnable 0, the tap only shows the public smallHint and returns.
                    // Any other value, or no response yet, falls through to open the picker.
                    if (data?.public != null && data?.public?.createEnable == 0) {
                        CusToast.view(
                            mActivity,
                            R.layout.toast_style,
                            R.id.toast_tv,
                            data?.public?.smallHint
                        );
                        return@setOnClickListener
                    }

                    val bundle = Bundle()
                    // Mode 1 marks the public option; CreateChannelTypeFragment reads this "mode"
                    // argument and passes it on to the detail screen.
                    bundle.putInt("mode", 1)
                    bundle.putString("EXTRA_TITLE", getString(R.string.apply_create_channel))
                    bundle.putSerializable(
                        "EXTRA_FRAGMENT_CLS",
                        CreateChannelTypeFragment::class.java
                    )
                    StartFragmentActivity.startActivity(mActivity, bundle)
                }
            }

        requireView().findViewById<LinearLayout>(R.id.tabFindCreateChannelPersionL)
            ?.run {
                setOnClickListener {
                    // Applies the same gate as the public option, using the private section of the
                    // response.
                    if (data?.private?.createEnable == 0) {
                        CusToast.view(
                            mActivity,
                            R.layout.toast_style,
                            R.id.toast_tv,
                            data?.private?.smallHint
                        );

                        return@setOnClickListener
                    }

                    val bundle = Bundle()
                    // Mode 0 marks the private option; the title and target fragment match the
                    // public branch.
                    bundle.putInt("mode", 0)
                    bundle.putString("EXTRA_TITLE", getString(R.string.apply_create_channel))
                    bundle.putSerializable(
                        "EXTRA_FRAGMENT_CLS",
                        CreateChannelTypeFragment::class.java
                    )
                    StartFragmentActivity.startActivity(mActivity, bundle)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Requesting on every resume refreshes the labels and the createEnable gates each time
        // this screen comes back to the foreground, for example after returning from the picker.
        channelData.channelCondition(FCAccount.mInstance.uid)
    }

}
