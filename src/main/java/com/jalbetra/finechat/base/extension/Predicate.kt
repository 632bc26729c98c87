/*
 * Single-method functional interface, so a lambda can be passed as the filter to removeIfCompact.
 */
package com.jalbetra.finechat.base.extension

fun interface Predicate<T> {
    public fun test(t: T): Boolean
}
