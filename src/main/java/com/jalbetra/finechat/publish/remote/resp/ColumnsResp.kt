/*
 * Payload holding a nullable list of Column, kept by @Keep from code shrinking.
 */
package com.jalbetra.finechat.publish.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Column

@Keep
data class ColumnsResp(
    val columns: List<Column>?
)
