/*
 * Holds a list of DataFlowPage entries; @Keep stops shrinking from removing or renaming it.
 */
package com.jalbetra.finechat.base.util.advertising.remote

import androidx.annotation.Keep

@Keep
data class DataFlow(
    val pages: List<DataFlowPage>
)
