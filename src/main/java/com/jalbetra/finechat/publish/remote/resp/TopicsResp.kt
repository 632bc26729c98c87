/*
 * Gson-mapped response carrying the recommended topics list, which may be null.
 */
package com.jalbetra.finechat.publish.remote.resp

import androidx.annotation.Keep

@Keep
data class TopicsResp(
        val recommendTopics : List<Topic>?
)
