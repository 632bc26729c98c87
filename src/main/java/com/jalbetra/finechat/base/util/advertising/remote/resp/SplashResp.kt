package com.jalbetra.finechat.base.util.advertising.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.base.util.advertising.remote.DataFlow
import com.jalbetra.finechat.base.util.advertising.remote.Splash

/** GET /v1/ad: the splash ad and the feed ad slots. */
@Keep
data class SplashResp(val splash: Splash?, val dataFlow: DataFlow?)
