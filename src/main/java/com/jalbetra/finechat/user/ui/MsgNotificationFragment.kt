/*
 * Settings screen with three switches for message notifications. The sound and vibration switches
 * restore their state from ShareParamUtils. Each change to them is persisted, mirrored into
 * IMConversationManager, and then both current switch states are pushed to NotificationHelper. The
 * third switch writes the ENV flag and updates its label.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.SwitchButton
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.message.manager.IMConversationManager
import kotlinx.android.synthetic.main.fragment_msg_notification.*

class MsgNotificationFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_msg_notification, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Sound defaults to on when nothing is stored; vibration uses the default of the
        // single-argument getBoolean.
        msgNotificationVoice.setChecked(ShareParamUtils.getBoolean("EVENT_BUTTON_VOICE_STATE", true))
        msgNotificationShock.setChecked(ShareParamUtils.getBoolean("EVENT_BUTTON_SHOCK_STATE"))

        msgNotificationVoice.setOnCheckedChangeListener(object :
            SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton?, isChecked: Boolean) {
                ShareParamUtils.putBoolean("EVENT_BUTTON_VOICE_STATE", isChecked)
                IMConversationManager.soundEnable = isChecked
                // Reads both switches, so the helper always gets the full current pair, not just
                // the one that changed.
                setNotifyStatus()
            }
        })
        msgNotificationShock.setOnCheckedChangeListener(object :
            SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton?, isChecked: Boolean) {
                ShareParamUtils.putBoolean("EVENT_BUTTON_SHOCK_STATE", isChecked)
                IMConversationManager.vibratorEnable = isChecked
                setNotifyStatus()
            }
        })
        msgNotificationEnv.setOnCheckedChangeListener(object: SwitchButton.OnCheckedChangeListener{
            override fun onCheckedChanged(view: SwitchButton?, isChecked: Boolean) {
                // The stored flag is the inverse of the switch: checked stores ENV as false,
                // unchecked stores true, and the label text is set to match.
                if (isChecked) {
                    msgNotificationEnvTxt.text = "测试"
                    ShareParamUtils.putBoolean("ENV", false)
                } else {
                    msgNotificationEnvTxt.text = "线上"
                    ShareParamUtils.putBoolean("ENV", true)
                }
            }
        })
    }

    // Needs an attached fragment, since context!! throws when the fragment has no context.
    fun setNotifyStatus() {
        NotificationHelper.initNotifyHelper(
            context!!, msgNotificationShock.isChecked(), msgNotificationVoice.isChecked()
        )
    }
}
