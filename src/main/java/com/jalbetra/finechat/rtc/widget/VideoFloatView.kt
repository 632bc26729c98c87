/*
 * A SophonSurfaceView that FloatViewHelper makes draggable and edge-snapping, with no location
 * listener.
 */
package com.jalbetra.finechat.rtc.widget

import android.content.Context
import org.webrtc.sdk.SophonSurfaceView

class VideoFloatView(context: Context?) : SophonSurfaceView(context) {
    init {
        FloatViewHelper().init(this)
    }
}
