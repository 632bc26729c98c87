package com.jalbetra.finechat.message.config

import com.tencent.imsdk.TIMSdkConfig

class TUIKitConfigs {
    var generalConfig: GeneralConfig? = null
    var sdkConfig: TIMSdkConfig? = null
}
