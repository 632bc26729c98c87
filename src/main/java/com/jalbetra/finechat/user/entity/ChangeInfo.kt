/*
 * Carries a Context together with editable profile fields; name, birthday, citycode, fcid, uri and
 * img default to empty strings, while picToUpload, sex and intro default to null.
 */
package com.jalbetra.finechat.user.entity

import android.content.Context
import android.net.Uri

data class ChangeInfo(
    var context: Context,
    var name: String? = "",
    var picToUpload: Uri? = null,
    var sex: Int? = null,
    var birthday: String? = "",
    var citycode: String? = "",
    var fcid: String? = "",
    var uri: String? = "",
    var img: String? = "",
    val intro: String? = null
)
