/*
 * Reply holding an optional list of own topics, each with an id, a name, a nullable mode and a
 * check status.
 */
package com.jalbetra.finechat.mine.model

import androidx.annotation.Keep

@Keep
data class Mine(val ownTopics: List<OwnTopics>? = null) {
    /** mode 0 private; checkStatus 0 pending, 2 rejected */
    @Keep
    data class OwnTopics(val id: Long = 0, val name: String = "", val mode: Int? = null, val checkStatus: Int = 0)
}
