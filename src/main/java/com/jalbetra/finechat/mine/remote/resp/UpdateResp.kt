/*
 * Wraps the app info from the update request, and app may be null.
 */
package com.jalbetra.finechat.mine.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.Update

@Keep
data class UpdateResp(val app: Update?)
