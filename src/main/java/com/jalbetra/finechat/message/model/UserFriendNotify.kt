/*
 * A User plus an unread flag, a zero-default update timestamp and a nullable ad flag.
 */
package com.jalbetra.finechat.message.model

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
class UserFriendNotify:User() {
    var unread: Boolean = false
    //最后更新时间戳
    var lastBlogUpdateTimestamp = 0

    //这个 贴子是否有广告
    var showAd: Boolean? = false
}
