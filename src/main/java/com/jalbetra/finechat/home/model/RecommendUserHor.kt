/*
 * Groups recommended users under an optional title.
 */
package com.jalbetra.finechat.home.model

data class RecommendUserHor(
    var title: String?,
    var recommedUser: List<RecommendUser>
)
