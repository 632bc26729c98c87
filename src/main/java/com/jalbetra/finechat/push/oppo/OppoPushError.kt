/*
 * Turns OPPO push error codes into fixed descriptive strings. The lookup is a single stateless
 * when expression, so it can be called from anywhere without setup.
 */
package com.jalbetra.finechat.push.oppo

/**
 * OPPO 离线联合推送错误码记录
 *
 */
object OppoPushError {

    /**
     * 错误码
     */
    fun ErrorInfo(errorCode: Int): String {
        // Codes are matched by exact value, so branch order does not matter. Any code that is not
        // listed, such as 42 or -2, falls to the else branch and returns the initial-value text.
        // Code 0 means only that the API call was accepted, not that anything was delivered.
        return when (errorCode) {
            0 -> "成功，只表明接口调用成功"
            -1 -> "Service Currently Unavailable  服务不可用，此时请开发者稍候再试"
            40 -> "Missing Required Arguments 缺少必选参数 ，API文档中设置为必选的参数是必传的，请仔细核对文档"
            41 -> "Invalid Arguments 参数错误，一般是用户传入参数非法引起的，请仔细检查入参格式、范围是否一一对应"
            11 -> "Insufficient ISV Permissions 无此API调用权限，开发者权限不足"
            12 -> " Http Action Not Allowed HTTP 方法不正确"
            13 -> "App Call Limited 应用调用次数超限，包含调用频率超限"
            14 -> "Invalid App Key 无效的AppKey参数"
            15 -> "Missing App Key 缺少AppKey参数"
            16 -> "Invalid Signature sign校验不通过，无效签名"
            17 -> "Missing Signature 缺少签名参数"
            18 -> "Missing Timestamp 缺少时间戳参数"
            19 -> "Invalid Timestamp 非法的时间戳参数"
            20 -> "Invalid Method 不存在的方法名"
            21 -> "Missing Method 缺少方法名参数"
            22 -> "Missing Version 缺少版本参数"
            23 -> "Invalid Version 非法的版本参数，用户传入的版本号格式错误，必需为数字格式"
            24 -> "Unsupported Version 不支持的版本号，用户传入的版本号没有被提供"
            25 -> "Invalid encoding 编码错误，一般是用户做http请求的时候没有用UTF-8编码请求造成IP_BLACK_LIST = 26"
            26 -> "IP Black List IP黑名单"
            else ->
                "initvalue 初始值"
        }
    }
}
