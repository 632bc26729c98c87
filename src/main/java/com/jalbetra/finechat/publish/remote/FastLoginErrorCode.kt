/*
 * Maps one-tap login result codes (strings) to readable Chinese messages, and offers exact-match
 * checks for the success codes and for the 7000xx user-action codes. Each method is a pure lookup
 * with no shared state, so they can be called in any order.
 */
package com.jalbetra.finechat.publish.remote

object  FastLoginErrorCode {
    /**
     * Each message gives a cause, then a space, then a suggested action. Any code not listed here,
     * including the success codes 600000 and 600001, returns an empty string.
     */
    fun getErrorCode(code: String): String {
        return when (code) {
            "600002" -> "唤起授权页失败 建议切换到其他登录方式"
            "600004" -> "获取运营商配置信息失败 创建工单联系工程师"
            "600005" -> "手机终端不安全 切换到其他登录方式"
            "600007" -> "未检测到sim卡 提示用户检查 SIM 卡后重试"
            "600008" -> "蜂窝网络未开启 提示用户开启移动网络后重试"
            "600009" -> "无法判断运营商 创建工单联系工程师"
            "600010" -> "未知异常 创建工单联系工程师"
            "600011" -> "获取token失败 切换到其他登录方式"
            "600012" -> "预取号失败 无"
            "600013" -> "运营商维护升级，该功能不可用 创建工单联系工程师"
            "600014" -> "运营商维护升级，该功能已达最大调用次数 创建工单联系工程师"
            "600015" -> "接口超时 切换到其他登录方式"
            "600017" -> "AppID、Appkey解析失败 秘钥未设置或者设置错误，请先检查秘钥信息，如秘钥无问题创建工单联系工程师"
            "600021" -> "点击登录时检测到运营商已切换 切换到其他登录方式"
            else -> ""
        }
    }

    /**
     * 获取token成功
     */
    fun getTokenSuccess(code: String): Boolean {
        return code == "600000"
    }

    /**
     * 获取授权成功
     */
    fun getAuthorization(code: String): Boolean {
        return code == "600001"
    }

    /**
     * 用户点击协议条款时回调
     */
    fun clickText(code: String): Boolean {
        // Comparisons are exact string equality, so a code with surrounding spaces, such as "
        // 700004", returns false.
        return code == "700004"
    }

    /**
     * 用户取消登录时回调
     */
    fun cancelLogin(code: String): Boolean {
        return code == "700000"
    }

    /**
     * 用户点击其他登陆方式按钮时回调
     */
    fun switchLoginButton(code: String): Boolean {
        return code == "700001"
    }

    /**
     * 用户点击登录按钮时回调
     */
    fun clickLoginButton(code: String): Boolean {
        return code == "700002"
    }

    /**
     * 用户勾选协议时回调
     */
    fun checkBox(code: String): Boolean {
        return code == "700003"
    }

}
