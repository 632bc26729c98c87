/*
 * Wraps a non-null list of Categroies, kept from shrinking by @Keep.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Categroies

@Keep
data class CategoriesResp (
    val categories: List<Categroies>
)
