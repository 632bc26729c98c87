package com.jalbetra.finechat.message.config

class GeneralConfig {
    var appCacheDir: String? = null
}
