/*
 * A mutable list entry with three nullable strings and a selected flag that starts false.
 */
package com.jalbetra.finechat.user.remote.resp

class CommListData {

    var name: String? = null
    var des: String? = null
    var bak: String? = null
    var selected: Boolean = false
}
