package com.jalbetra.finechat.home.model

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.ChannelItem

/**
 *  首页推荐话题数据
 */

@Keep
data class RecommendTopics(
    var index: Int = 0,
    var topics: List<ChannelItem>
)
