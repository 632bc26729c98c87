/*
 * Null-tolerant emptiness checks for collections, plus a shallow list copy into a new ArrayList.
 */
package com.dorritra.framework.extension

import java.util.ArrayList

fun <E> Collection<E>?.isNullOrEmpty(): Boolean = this == null || isEmpty()

fun <E> Collection<E>?.isNotNullAndEmpty(): Boolean {
    return !isNullOrEmpty()
}

@JvmName("isNotNullAndEmptyOf")
fun <E> isNotNullAndEmpty(collection: Collection<E>?): Boolean = collection.isNotNullAndEmpty()

/**
 * Elements are shared; only the list itself is new.
 */
fun <T> List<T>.copy(): List<T> {
    val result = ArrayList<T>()
    result.addAll(this)
    return result
}
