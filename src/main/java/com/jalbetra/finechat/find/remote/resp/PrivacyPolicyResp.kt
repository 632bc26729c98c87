/*
 * Wraps a response that holds one non-null list of SubTopic entries.
 */
package com.jalbetra.finechat.find.remote.resp

import com.jalbetra.finechat.find.model.SubTopic

data class PrivacyPolicyResp(val topics: List<SubTopic>)
