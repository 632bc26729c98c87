/*
 * Builds PendingIntents that reopen LauncherActivity from a notification, and sets up the app's
 * notification channels. Each intent builder puts an action string under NOTIFICATION_ACTION_KEY
 * plus at most one payload extra, so the launcher can tell which notification was tapped and what
 * it points to. All four builders draw from the shared REQUEST_CODE counter, which keeps each
 * returned PendingIntent distinct. initNotifyHelper does work only on Android O and later, where
 * it removes old channel ids and registers the message and music channels.
 */
package com.jalbetra.finechat.base.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import com.dorritra.framework.utils.AppUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.LauncherActivity
import com.jalbetra.finechat.mine.model.User

object NotificationHelper {
    const val NOTIFICATION_ACTION_KEY = "notification_action_key"// 行为识别
    const val NOTIFICATION_EXTRA_CHANNEL_ID = "channel_id"// 通道id
    const val NOTIFICATION_EXTRA_BLOG_ID = "blog_id"// 帖子id
    const val NOTIFICATION_IM_AUTHOR = "author"
    val CHANNEL_DEFAULT = AppUtils.getAppName()//默认
    const val CHANNEL_MUSIC = "音频"// 音频
    const val CHANNEL_MESSAGE = "新消息通知"// 新消息
    const val CHANNEL_MESSAGE_V2 = "new_message"// 新消息
    const val CAHNNEL_UPDATE = "更新"// 更新
    const val ACTION_PLAY = "ACTION_PLAY"// 播放
    /**
     * Shared counter read and bumped by every builder below. PendingIntents with the same target
     * and request code count as equal whatever their extras, so without a fresh code
     * FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's intent.
     */
    var REQUEST_CODE = 0

    /**
     * Description: 聊天通知
     */
    fun getChatPendingIntent(uid: String, action: String): PendingIntent {
        val intent = Intent()
        intent.setClass(App.instance(), LauncherActivity::class.java)
        intent.putExtra(NOTIFICATION_ACTION_KEY, action)
        // The chat partner travels as a User carrying only the uid, read back under
        // NOTIFICATION_IM_AUTHOR.
        val chatUser = User(uid = uid)
        intent.putExtra(NOTIFICATION_IM_AUTHOR, chatUser)
        return PendingIntent.getActivity(App.instance(), REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Description: 帖子通知
     */
    fun getBlogPendingIntent(blogId: Long, action: String): PendingIntent {
        val intent = Intent()
        intent.setClass(App.instance(), LauncherActivity::class.java)
        intent.putExtra(NOTIFICATION_ACTION_KEY, action)
        intent.putExtra(NOTIFICATION_EXTRA_BLOG_ID, blogId)
        return PendingIntent.getActivity(App.instance(), REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Description: 空通知
     */
    fun getEmptyPendingIntent(): PendingIntent {
        val intent = Intent()
        intent.setClass(App.instance(), LauncherActivity::class.java)
        // Uses the fixed action "ac_empty" and no payload extra, so a tap only opens
        // LauncherActivity with that marker.
        intent.putExtra(NOTIFICATION_ACTION_KEY, "ac_empty")
        return PendingIntent.getActivity(App.instance(), REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }


    /**
     * Description: 通知对应频道的消息
     */
    fun getChannelPendingIntent(channelId: Long, action: String): PendingIntent {
        val intent = Intent()
        intent.setClass(App.instance(), LauncherActivity::class.java)
        intent.putExtra(NOTIFICATION_ACTION_KEY, action)
        intent.putExtra(NOTIFICATION_EXTRA_CHANNEL_ID, channelId)
        return PendingIntent.getActivity(App.instance(), REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Description: 初始化通知渠道
     */
    fun initNotifyHelper(context: Context, isVibration: Boolean, isSound: Boolean) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channels under the older ids are deleted before the new one is created. A
            // channel's sound and light settings stay fixed once it exists, so the message channel
            // gets the new id CHANNEL_MESSAGE_V2 while keeping CHANNEL_MESSAGE as its visible
            // name.
            notificationManager.deleteNotificationChannel(CHANNEL_DEFAULT)
            notificationManager.deleteNotificationChannel(CHANNEL_MESSAGE)
            val messageChannel = NotificationChannel(CHANNEL_MESSAGE_V2, CHANNEL_MESSAGE, NotificationManager.IMPORTANCE_HIGH)
            messageChannel.enableLights(true)
            messageChannel.lightColor = Color.GREEN
            messageChannel.setShowBadge(true)
            messageChannel.setSound(null, null)
            notificationManager.createNotificationChannel(messageChannel)

            // The music channel has no sound and no vibration pattern.
            val musicChannel = NotificationChannel(CHANNEL_MUSIC, CHANNEL_MUSIC, NotificationManager.IMPORTANCE_DEFAULT)
            musicChannel.setSound(null, null)
            musicChannel.vibrationPattern = null
            notificationManager.createNotificationChannel(musicChannel)
        }
    }
}
