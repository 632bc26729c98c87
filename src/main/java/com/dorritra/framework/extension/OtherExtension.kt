/*
 * Gives any object its runtime class's simple name as a string.
 */
package com.dorritra.framework.extension

fun <T : Any> T.TAG(): String {
    return javaClass.simpleName ?: ""
}
