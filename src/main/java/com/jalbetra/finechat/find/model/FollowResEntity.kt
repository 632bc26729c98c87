/*
 * Pairs a user id, a topic id and an action string.
 */
package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

@Keep
data class FollowResEntity(val uid: String, val topicId: String, val action: String)
