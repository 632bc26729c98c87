/*
 * Wraps one mutable DetailResp field named topic, and DetailResp resolves from this package with
 * no import.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

@Keep
data class TopicResp(var topic: DetailResp)
