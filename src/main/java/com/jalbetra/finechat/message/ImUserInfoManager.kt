/*
 * Decodes extended user info from the JSON payload of a custom IM element, through one lazily
 * created shared instance.
 */
package com.jalbetra.finechat.message

import com.dorritra.framework.utils.JsonUtil
import com.jalbetra.finechat.message.model.ImExtUserInfo
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElem
import java.nio.charset.Charset
import kotlin.LazyThreadSafetyMode

class ImUserInfoManager private constructor() {

    fun getImExtUserInfo(elem: TIMElem): ImExtUserInfo? {
        var imExtUserInfo: ImExtUserInfo? = null
        try {
            // Any failure is printed and returns null, including a cast error when elem is not a
            // custom element.
            val data = (elem as TIMCustomElem).getData()
            val jsonString = String(data, Charset.forName("UTF-8"))
            imExtUserInfo = JsonUtil.fromJsonNoStrict(jsonString, ImExtUserInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return imExtUserInfo
    }


    companion object {
        /**
         * Synchronized lazy init builds the instance once, even when first accessed from several
         * threads.
         */
        val INSTANCE: ImUserInfoManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ImUserInfoManager() }
    }
}
