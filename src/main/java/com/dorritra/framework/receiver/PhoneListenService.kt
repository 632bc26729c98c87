/*
 * Receives telephony call-state changes, logs the idle, off-hook and ringing states and forwards
 * each to the CallListener given through setCallListener. Until a listener is set, or for any
 * other state, only the logging and the base handling run.
 */
package com.dorritra.framework.receiver

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.dorritra.framework.utils.LogUtils

/**
 * 电话监听：挂断，通话，响铃
 */
class PhoneListenService : PhoneStateListener() {

    /**
     * Replaced on each setCallListener call; while it is null, state changes are only logged.
     */
    private var listener: CallListener? = null

    interface CallListener{
        fun callStateIdle()
        fun callStateOffHook()
        fun callStateRinging()
    }

    override fun onCallStateChanged(state: Int, incomingNumber: String) {
        when(state){
            TelephonyManager.CALL_STATE_IDLE -> {
                LogUtils.i("电话挂断...")
                listener?.callStateIdle()
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                LogUtils.i("正在通话...")
                listener?.callStateOffHook()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                LogUtils.i("电话响铃")
                listener?.callStateRinging()
            }
        }
        super.onCallStateChanged(state, incomingNumber)
    }

    fun setCallListener(callListener: CallListener){
        this.listener = callListener
    }

}
