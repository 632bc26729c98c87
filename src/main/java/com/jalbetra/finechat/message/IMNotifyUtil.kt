/*
 * Turns incoming Tencent IM messages into system notifications while the app is in the background.
 * pushNotify reads the message's offline push settings and picks a target from its ext payload: a
 * "TIM:" chat id, a channel link, or a JSON object whose url routerNotify sorts into chat, channel
 * or blog. The chat, channel, blog and generic paths all end in notify, which builds and posts the
 * notification on the "new_message" channel. Notification ids are chosen per target, so repeat
 * notifications and cancel calls match up.
 */
package com.jalbetra.finechat.message

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.SystemUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.util.NotificationHelper
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

import kotlin.LazyThreadSafetyMode

class IMNotifyUtil private constructor() {
    companion object {
        /**
         * One shared instance, created under a lock on first access.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { IMNotifyUtil() }

        fun cancel(identify: String) {
            val notificationManager =
                App.instance()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses the same hashCode rule as pushNotify, so passing a message id here removes the
            // generic notification posted for that message.
            notificationManager.cancel(identify.hashCode())
        }

        fun cancelAll() {
            val notificationManager =
                App.instance()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
    }

    fun pushNotify(msg: TIMMessage) {
        // Nothing is shown while the app is in the foreground.
        if (AppUtils.isAppForeground()) {
            return
        }
        if (msg.offlinePushSettings == null) return
        if (!msg.offlinePushSettings.isEnabled) return
        // ext is a byte array, so it is decoded to text before its prefix and content are checked.
        val extstr = String(msg.offlinePushSettings.ext)
        val descr = msg.offlinePushSettings.descr
        val title = if (msg.offlinePushSettings.androidSettings.title.isNotBlank())
            msg.offlinePushSettings.androidSettings.title
        else
            "通知"
        if (extstr.startsWith("TIM:")) {
            // replace strips every "TIM:" occurrence, so "TIM:123" yields the uid "123".
            notifyC2CMsg(extstr.replace("TIM:", ""), descr)
        } else if (extstr.contains("/channel/detail")) {
            Uri.parse(extstr).getQueryParameter("id")?.toLongOrNull()?.let {
                notifyChannel(it, title, descr)
            }
        } else {
            var content = descr
            // For messages from the sender "notify" whose first element is text, that text
            // replaces the push description.
            if (msg.sender == "notify") {
                if (msg.getElement(0).type == TIMElemType.Text) {
                    content = (msg.getElement(0) as TIMTextElem).text
                }
            }
            // A JSON ext with a url is routed and the method returns, so the generic notification
            // below is skipped.
            JsonUtil.fromJson(extstr)?.let { json ->
                if (json.has("url")) {
                    val url = json.get("url").asString
                    routerNotify(url, title, content)
                    return
                }
            }
            notify(
                msg.msgId.hashCode(),
                title,
                content,
                NotificationHelper.getEmptyPendingIntent()
            )
        }
    }

    private fun routerNotify(url: String, title: String, contentText: String) {
        // The first matching path wins, and a url that matches none of them posts nothing.
        when {
            url.contains("/user/chat") -> {
                notifyC2CMsg(Uri.parse(url).getQueryParameter("uid"), contentText)
            }
            url.contains("/channel/detail") -> {
                Uri.parse(url).getQueryParameter("id")?.toLongOrNull()?.let {
                    notifyChannel(it, title, contentText)
                }
            }
            url.contains("/blog/detail") -> {
                Uri.parse(url).getQueryParameter("id")?.toLongOrNull()?.let {
                    notifyBlog(it, title, contentText)
                }
            }
        }
    }

    fun notify(
        notifyId: Int,
        title: String?,
        contentText: String?,
        contentIntent: PendingIntent?
    ) {
        val notificationManager =
            App.instance()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(App.instance()!!, "new_message")
            .setContentTitle(title)
            .setContentText(contentText)
            .setTicker(contentText)
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL).apply {
                priority = Notification.PRIORITY_HIGH
            }
        builder.setSmallIcon(R.mipmap.logo)
        builder.setLargeIcon(
            BitmapFactory
                .decodeResource(App.instance()!!.resources, R.mipmap.logo)
        )
        val notification = builder.build()
        // The intent and flags are set on the built notification; the assignment makes
        // FLAG_AUTO_CANCEL the only flag, so tapping the notification dismisses it.
        notification.contentIntent = contentIntent
        notification.flags = Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(notifyId, notification)
        SystemUtils.wakeUpAndUnlock()
    }

    private fun notifyC2CMsg(uid: String, contentText: String?) {
        val chatPendingIntent = NotificationHelper.getChatPendingIntent(uid, "ac_chat_content")
        // A time-based id gives each chat notification its own entry instead of replacing the last
        // one.
        notify(
            System.currentTimeMillis().toInt(),
            " ",
            contentText,
            chatPendingIntent
        )
    }

    fun notifyChannel(channelId: Long, title: String, contentText: String) {
        val channelPendingIntent = NotificationHelper.getChannelPendingIntent(
            channelId,
            "ac_blog_channel"
        )
        // Hashing the channel id makes a later notification for the same channel replace the
        // earlier one; notifyBlog does the same for blogs.
        notify(channelId.hashCode(), title, contentText, channelPendingIntent)
    }

    fun notifyBlog(blogId: Long, title: String, contentText: String) {
        val blogPendingIntent = NotificationHelper.getBlogPendingIntent(blogId, "ac_blog")
        notify(blogId.hashCode(), title, contentText, blogPendingIntent)
    }


}
