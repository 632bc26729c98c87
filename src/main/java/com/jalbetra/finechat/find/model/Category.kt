/*
 * Content categories, each with the integer value models store for it.
 */
package com.jalbetra.finechat.find.model

enum class Category(val value: Int) { IMAGE(1), AUDIO(2), WANGYI(3) }
