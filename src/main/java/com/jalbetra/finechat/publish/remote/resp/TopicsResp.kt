package com.jalbetra.finechat.publish.remote.resp

import android.support.annotation.Keep

/**
 * Nullable: PublishVM posts nothing when the server omits recommendTopics.
 */
@Keep
data class TopicsResp(
        val recommendTopics : List<Topic>?
)
