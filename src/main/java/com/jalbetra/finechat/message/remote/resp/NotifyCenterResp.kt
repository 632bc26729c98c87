package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.message.model.Notifies

@Keep
data class NotifyCenterResp(val notifies: List<Notifies>? = null)
