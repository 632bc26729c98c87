/*
 * Carries a nullable User list together with a more flag and a Long prev value.
 */
package com.jalbetra.finechat.find.remote.resp

import com.jalbetra.finechat.mine.model.User

data class TopicOnlineUserResp(val list: List<User>?,val more: Boolean,val prev: Long)
