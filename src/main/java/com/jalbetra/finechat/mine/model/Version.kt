/*
 * Plain data holder for an app version's name, version string, link and an update flag.
 */
package com.jalbetra.finechat.mine.model

import androidx.annotation.Keep

@Keep
data class Version(var name: String, var version: String, var url: String, var isUpdate: Boolean)
