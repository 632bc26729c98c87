/*
 * Lists the kinds of change a friend event can report: removal, update or addition.
 */
package com.jalbetra.finechat.base.bus.events

enum class FriendChangeAction {
    DELETE, UPDATE, ADD
}
