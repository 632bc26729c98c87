package com.jalbetra.finechat.home.model

/**
 * Desc 推荐
 */
data class Recommend(
    val index: Int,
    val title: String,
    val users: List<RecommendUser>
)
