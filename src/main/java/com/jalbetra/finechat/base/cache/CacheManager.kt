/*
 * Resolves the disk caches for the logged-in account. Both properties read the uid from FCAccount
 * on every access, so the result follows login and logout with no stored state. diskCache gives
 * null when there is no uid, while rxDiskCache falls back to a default instance.
 */
package com.jalbetra.finechat.base.cache

import com.dorritra.framework.utils.CacheDiskUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.util.RxDiskCache

import kotlin.jvm.JvmStatic

object CacheManager {

    /**
     * 获取当前用户的缓存，未登录时返回null
     */
    val diskCache: CacheDiskUtils?
        @JvmStatic get() {
            val uid = FCAccount.mInstance.uid
            return if (uid.isNullOrEmpty()) {
                null
            } else CacheDiskUtils.getInstance(uid)
        }

    /**
     * 获取当前用户的缓存，未登录时返回默认缓存
     */
    val rxDiskCache: RxDiskCache
        @JvmStatic get() {
            val uid = FCAccount.mInstance.uid
            return if (uid.isNullOrEmpty()) {
                // With no uid, the shared default instance is returned, so this property never
                // yields null, unlike diskCache.
                RxDiskCache.getInstance()
            } else RxDiskCache.getInstance(uid)
        }
}
