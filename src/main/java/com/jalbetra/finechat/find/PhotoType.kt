/*
 * Maps each photo type to a fixed integer code from 0 to 4.
 */
package com.jalbetra.finechat.find

enum class PhotoType(val type: Int) {
    DEFAULT(0),
    SHOPPING(1),
    GOODS(2),
    VIDEO_FEED(3),
    WEAR_FEED(4)
}
