/*
 * Lists the failure kinds passed to the location and search callbacks.
 */
package com.jalbetra.finechat.base.location

public enum class Error {
    common_error, // 通用错误
    no_permission_error, // 获取定位权限信息错误
    no_network_error // 网络不可用错误
}
