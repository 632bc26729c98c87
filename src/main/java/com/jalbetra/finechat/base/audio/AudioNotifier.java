/*
 * Keeps one ongoing foreground notification for audio playback, built from custom RemoteViews
 * whose buttons send command intents back to AudioService. init must run first with the service.
 * Every show call checks that both that service and the helper's music service exist, and does
 * nothing otherwise. Each show builds the notification again from the service's current Blog and
 * the playing flag, reusing cached RemoteViews and refreshing only their text and icons.
 */
package com.jalbetra.finechat.base.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dorritra.framework.player.nice.NiceVideoPlayerManager;
import com.jalbetra.finechat.LauncherActivity;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.find.model.Blog;

import java.util.UUID;

public class AudioNotifier {

    private static volatile AudioNotifier sInstance = null;
    /**
     * Used as the foreground notification id and, as a string, as the channel id, so the builder
     * and the channel created in init match.
     */
    private static final int NOTIFICATION_ID = 273;
    private NotificationManager mNotificationManager;
    private AudioService mAudioService;
    private RemoteViews mContentViewBig;
    private RemoteViews mContentViewSmall;
    private Bitmap mCoverBitmap;
    private String NOTIFICATION_CHANNEL_ID = "com.jalbetra.finechat";

    public static AudioNotifier getInstance() {
        if (sInstance == null) {
            synchronized (AudioNotifier.class) {
                if (sInstance == null) {
                    sInstance = new AudioNotifier();
                }
            }
        }
        return sInstance;
    }

    public void init(AudioService audioService) {
        mAudioService = audioService;
        mNotificationManager = (NotificationManager) audioService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. This one is low importance, silent, has no
        // vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "音频", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableVibration(false);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }
        // When the service calls this listener, it leaves the foreground state and removes the
        // notification.
        audioService.setAudioListener(() -> mAudioService.stopForeground(true));
    }

    public void cancelAll() {
        try {
            // Failures are printed and swallowed, including the case where init never ran.
            mNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean checkEnvironment(){
        return mAudioService != null && AudioServiceHelper.getMusicService() != null;
    }

    public void showNotification() {
        if(checkEnvironment()) {
            // A track that is still preparing counts as playing, so the toggle shows the pause
            // icon while loading.
            showNotification(AudioServiceHelper.getMusicService().isPlaying() || AudioServiceHelper.getMusicService().isPreparing());
        }
    }

    public void showNotification(boolean isPlaying) {
        if(checkEnvironment()) {
            mAudioService.startForeground(NOTIFICATION_ID, buildNotification(isPlaying));
        }
    }

    private Notification buildNotification(boolean isPlaying) {
        //点击通知栏整体时 跳转到APP
        Intent openIntent = new Intent(mAudioService, LauncherActivity.class);
        openIntent.putExtra("com.jalbetra.finechat.AUDIO_ACTION_CMD", true);
        openIntent.putExtra("notification_action_key", "ACTION_PLAY");

        openIntent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity forward instead of
        // stacking a new one. NEW_TASK is needed because a service context starts the activity.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(mAudioService, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the small custom view is attached, and the channel id here must equal the one
        // registered in init.
        return new NotificationCompat.Builder(mAudioService, String.valueOf(NOTIFICATION_ID))
                .setSmallIcon(R.mipmap.logo)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(clickPendingIntent)
                .setContent(getSmallContentView(isPlaying))
                .setPriority(Notification.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setOngoing(true)
                .build();
    }

    private RemoteViews getSmallContentView(boolean isPlaying) {
        // The view is built and wired to its buttons once; later calls only refresh its text and
        // icons.
        if (mContentViewSmall == null) {
            mContentViewSmall = new RemoteViews(mAudioService.getPackageName(), R.layout.layer_notifile_small_audio_player);
            setUpRemoteView(mContentViewSmall);
        }
        updateRemoteViews(mContentViewSmall, isPlaying);
        return mContentViewSmall;
    }

    private RemoteViews getBigContentView(boolean isPlaying) {
        if (mContentViewBig == null) {
            mContentViewBig = new RemoteViews(mAudioService.getPackageName(), R.layout.layer_notifile_big_audio_player);
            setUpRemoteView(mContentViewBig);
        }
        updateRemoteViews(mContentViewBig, isPlaying);
        return mContentViewBig;
    }

    private void setUpRemoteView(RemoteViews remoteView) {
        remoteView.setImageViewResource(R.id.image_view_play_last, R.mipmap.ic_music_prev);
        remoteView.setImageViewResource(R.id.image_view_play_next, R.mipmap.ic_music_next);
        // Each button carries a command name that AudioService reads from the CMD_NAME extra.
        remoteView.setOnClickPendingIntent(R.id.image_view_play_last, getPendingIntent("CMD_PREV"));
        remoteView.setOnClickPendingIntent(R.id.image_view_play_next, getPendingIntent("CMD_NEXT"));
        remoteView.setOnClickPendingIntent(R.id.image_view_play_toggle, getPendingIntent("CMD_TOGGLE"));
        remoteView.setOnClickPendingIntent(R.id.image_view_album_delete, getPendingIntent("CMD_CLOSE"));
    }

    private void updateRemoteViews(RemoteViews remoteViews, boolean isPlaying) {
        Blog blog = mAudioService.getPlayingSong();
        //音频名字
        if (blog != null){
            // The title comes from the Blog's own music when that has a URL, else from its link's
            // music. The artist comes from the link's music, else from the author's remark or
            // name.
            if(blog.getMusic() != null && !TextUtils.isEmpty(blog.getMusic().getUrl())){
                remoteViews.setTextViewText(R.id.text_view_name, blog.getMusic().getName());
            } else if(blog.getLink() != null && blog.getLink().getMusic() != null){
                remoteViews.setTextViewText(R.id.text_view_name, blog.getLink().getMusic().getName());
            } else {
                remoteViews.setTextViewText(R.id.text_view_name, "");
            }
            //音频作者
            if(blog.getLink() != null && blog.getLink().getMusic() != null){
                remoteViews.setTextViewText(R.id.text_view_artist, blog.getLink().getMusic().getArtist());
            } else {
                remoteViews.setTextViewText(R.id.text_view_artist,blog.getAuthor().getRemarkOrName());
            }
        } else {
            // With no current Blog, the title is blanked and the artist text stays as last set.
            remoteViews.setTextViewText(R.id.text_view_name, "");
        }
        //音频播放与暂停
        remoteViews.setImageViewResource(R.id.image_view_play_toggle,
                isPlaying ? R.mipmap.ic_notify_music_pause : R.mipmap.ic_notify_music_play);
        if(isPlaying){
            NiceVideoPlayerManager.instance().resumePause();
        }

        mCoverBitmap = null;
        if(blog != null) {
            TextUtils.isEmpty(blog.getAuthor().getImg());
        }
        // Without a cover bitmap, the album image falls back to the app logo.
        if (mCoverBitmap == null) {
            remoteViews.setImageViewResource(R.id.image_view_album, R.mipmap.logo);
        } else {
            remoteViews.setImageViewBitmap(R.id.image_view_album, mCoverBitmap);
        }
    }

    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(mAudioService, AudioService.class).setAction("com.jalbetra.finechat.AUDIO_ACTION_CMD");
        intent.putExtra("CMD_NAME", action);
        // A random request code keeps each PendingIntent distinct. With a fixed code, intents that
        // differ only in extras would match, and FLAG_UPDATE_CURRENT would give every button the
        // last command.
        return PendingIntent.getService(mAudioService, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mAudioService, AudioService.class).setAction("com.jalbetra.finechat.AUDIO_ACTION_CMD");
        // Chooses CMD_TOGGLE while the shared player is playing and CMD_PAUSE otherwise.
        if (AudioIjkPlayer.getInstance().isPlaying()) {
            intent.putExtra("CMD_NAME", "CMD_TOGGLE");
        } else {
            intent.putExtra("CMD_NAME", "CMD_PAUSE");
        }
        return PendingIntent.getService(mAudioService, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
