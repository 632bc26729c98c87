package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep

/** blogBlackStatus: bit 1 = I don't see his blogs, bit 2 = he doesn't see mine */
@Keep
data class PostBlogBlackListResp(val blogBlackStatus: Int = 0)
