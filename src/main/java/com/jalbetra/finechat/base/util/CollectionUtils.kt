/*
 * Null-safe emptiness checks for collections, where null counts as empty.
 */
package com.jalbetra.finechat.base.util

object CollectionUtils {
    fun <T> isEmpty(collection: Collection<T>?): Boolean {
        return collection.isNullOrEmpty()
    }

    fun <T> isNotEmpty(collection: Collection<T>?): Boolean {
        // Negates isEmpty, so a null collection gives false.
        return !isEmpty(collection)
    }
}
