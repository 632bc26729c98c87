/*
 * String helpers for separator-based joining and a null-tolerant non-empty check.
 */
package com.dorritra.framework.extension

fun <E> String.join(collection: Collection<E>): String {
    val builder = StringBuilder()
    collection.forEach {
        builder.append(it)
        builder.append(this)
    }
    // Drops the trailing separator: "-".join(listOf(1, 2)) builds "1-2-", then returns "1-2".
    if (builder.isNotEmpty()) builder.setLength(builder.length - length)
    return builder.toString()
}

fun String?.notEmpty(): Boolean {
    return this != null && this.isNotEmpty()
}

@JvmName("notEmptyOf")
fun notEmpty(text: String?): Boolean = text.notEmpty()
