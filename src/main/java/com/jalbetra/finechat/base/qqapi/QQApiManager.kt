/*
 * Holds a single Tencent SDK instance in a companion object; init creates it once from the
 * application context, and getTencent returns null before init.
 */
package com.jalbetra.finechat.base.qqapi

import android.content.Context

import com.tencent.tauth.Tencent

class QQApiManager {
    companion object {

        private var tencent: Tencent? = null
        fun getTencent(): Tencent? {
            return tencent
        }

        fun init(context: Context) {
            if (tencent != null) return
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.applicationContext)
        }
    }
}
