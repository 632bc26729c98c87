/*
 * A category's id and name; Categroies aliases the same type.
 */
package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

@Keep
data class Categories(val id: Int = 0, val name: String = "")

typealias Categroies = Categories
