package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

/** a channel among the home page's recommended topics */
@Keep
class ChannelItem
