/*
 * Keeps a single IWXAPI in the companion object for the whole process. regToWX must run first;
 * until then the calls written with ?. do nothing. Login and share calls only send requests. Their
 * responses come back later as intents, which the caller hands to handlerIntent together with an
 * event handler. Shares build a web page message carrying the app logo as the thumbnail, and scene
 * picks the destination.
 */
package com.jalbetra.finechat.base.wxapi

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 *
 * @Package:        com.jalbetra.finechat.base.wxapi
 * @Description:    WXApiManager 处理微信相关的操作
 */
class WXApiManager {
    companion object {

        private var api: IWXAPI? = null

        fun regToWX(context: Context) {
            // The elvis operator keeps an existing instance, so repeated calls create only one API
            // object. It is built with the application context rather than the caller's context.
            api = api ?: WXAPIFactory.createWXAPI(
                    context.applicationContext, "YOUR_WECHAT_APP_ID", true)
            api?.registerApp("YOUR_WECHAT_APP_ID")
        }


        /**
         * Authorization is not returned here; the response arrives through the intent passed to
         * handlerIntent, echoing the state value set below.
         */
        fun sendLoginRequest() {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "finchat_login"
            val flag = api?.sendReq(req)
            LogUtils.i("send wx login req result ${flag}")
        }

        val isWxInstall: Boolean
            get() = api?.isWXAppInstalled!!

        fun handlerIntent(intent: Intent, iwxapiEventHandler: IWXAPIEventHandler) {
            api?.handleIntent(intent, iwxapiEventHandler)
        }

        fun shareUrlToTimeline(title:String, desc:String, url:String) {
            shareUrl(title, desc, url, SendMessageToWX.Req.WXSceneTimeline)
        }
        fun shareUrlToWx(title:String, desc:String, url:String) {
            shareUrl(title, desc, url, SendMessageToWX.Req.WXSceneSession)
        }

        /**
         * WXSceneTimeline posts to Moments and WXSceneSession sends to a chat, as the two wrappers
         * above use.
         */
        fun shareUrl(title:String, desc:String, url:String, scene:Int) {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = url
            val msg = WXMediaMessage(webPage) //WXMediaMessage data
            msg.title = title//标题
            msg.description = desc

            // The logo is decoded on every call, and App.instance() must be non-null here. It is
            // then compressed to PNG bytes, since thumbData takes raw bytes.
            val thumb = // 缩略图
            BitmapFactory.decodeResource(App.instance()!!.resources, R.drawable.logo)
            msg.thumbData = ImageUtils.bitmap2Bytes(thumb, Bitmap.CompressFormat.PNG)

            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = scene
            api?.sendReq(req)
        }
    }
}
