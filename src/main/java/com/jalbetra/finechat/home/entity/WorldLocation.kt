/*
 * A city name with its coordinates; @Keep stops shrinking tools from removing or renaming it.
 */
package com.jalbetra.finechat.home.entity

import androidx.annotation.Keep

@Keep
data class WorldLocation(
        val city: String,
        val latitude: Double,
        val longitude: Double
)
