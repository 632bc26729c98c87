package com.jalbetra.finechat.base.util.advertising

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/** A main-thread Handler that hands its messages to an owner it does not keep alive. */
class WeakHandler(owner: IHandler? = null) : Handler(Looper.getMainLooper()) {

    interface IHandler {
        fun handleMsg(msg: Message?)
    }

    private val owner = WeakReference(owner)

    override fun handleMessage(msg: Message) {
        owner.get()?.handleMsg(msg)
    }
}
