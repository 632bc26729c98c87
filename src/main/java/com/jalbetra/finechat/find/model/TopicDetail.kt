package com.jalbetra.finechat.find.model

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

/** subscribe, hasDailyHot 0/1; editable 0: cannot post; category: Category.value */
@Keep
data class TopicDetail(
    val name: String = "",
    val intro: String = "",
    val ownerId: String? = null,
    val owner: User = User(),
    val onlineCount: Int = 0,
    val hasDailyHot: Int = 0,
    val local: Boolean? = null,
    val subscribe: Int = 0,
    val editable: Int = 0,
    val category: Int = 0
)
