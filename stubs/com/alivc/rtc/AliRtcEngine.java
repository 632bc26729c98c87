// Stand-in for AliRTC's engine and its media server: engines that join the same channel in this process see each other come online with their tracks and go offline; camera, microphone, speaker and rendering are devices it does not drive. getInstance gives a new engine each call, so a second participant (e.g. a test playing the peer) can join.
package com.alivc.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.ali.ContextUtils;
import org.webrtc.sdk.SophonSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliRtcEngine {
    public enum AliRtcRenderMode { AliRtcRenderModeAuto }
    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera }
    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic }
    public enum AliRtcNetworkQuality { Network_Good, Network_Bad, Network_Disconnected }

    public static class AliVideoCanvas {
        public SophonSurfaceView view;
        public AliRtcRenderMode renderMode;
    }

    private static final Map<String, List<AliRtcEngine>> CHANNELS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private AliRtcEngineEventListener listener;
    private AliRtcEngineNotify notify;
    private boolean audioOnly;
    private String channel, userId;

    public static AliRtcEngine getInstance(Context context) {
        ContextUtils.initialize(context.getApplicationContext());
        return new AliRtcEngine();
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) { this.listener = listener; }
    public void setRtcEngineNotify(AliRtcEngineNotify notify) { this.notify = notify; }
    public void setAudioOnlyMode(boolean audioOnly) { this.audioOnly = audioOnly; }
    /**
     * The body is empty, so no camera opens, unlike the SDK, which starts the local preview.
     */
    public void startPreview() { }
    public void enableSpeakerphone(boolean enable) { }
    public void muteLocalMic(boolean mute) { }
    public void switchCamera() { }
    public void setLocalViewConfig(AliVideoCanvas canvas, AliRtcVideoTrack track) { }
    public void setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track) { }

    /**
     * Reports result 0 without checking the token, nonce or timestamp, unlike the SDK, whose join
     * fails on bad credentials.
     */
    public void joinChannel(AliRtcAuthInfo auth, String displayName) {
        leaveChannel();
        List<AliRtcEngine> others;
        synchronized (CHANNELS) {
            channel = auth.getConferenceId();
            userId = auth.getUserId();
            List<AliRtcEngine> members = CHANNELS.get(channel);
            if (members == null) CHANNELS.put(channel, members = new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        MAIN.post(() -> {
            if (listener != null) listener.onJoinChannelResult(0);
            for (AliRtcEngine other : others) {
                other.remoteOnline(this);
                remoteOnline(other);
            }
        });
    }

    public void leaveChannel() {
        List<AliRtcEngine> others;
        String uid = userId;
        synchronized (CHANNELS) {
            if (channel == null) return;
            List<AliRtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            others = new ArrayList<>(members);
            if (members.isEmpty()) CHANNELS.remove(channel);
            channel = null;
        }
        MAIN.post(() -> {
            if (listener != null) listener.onLeaveChannelResult(0);
            for (AliRtcEngine other : others) if (other.notify != null) other.notify.onRemoteUserOffLineNotify(uid);
        });
    }

    public void destroy() {
        leaveChannel();
        listener = null;
        notify = null;
    }

    private void remoteOnline(AliRtcEngine remote) {
        AliRtcVideoTrack video = remote.audioOnly ? AliRtcVideoTrack.AliRtcVideoTrackNo : AliRtcVideoTrack.AliRtcVideoTrackCamera;
        if (notify != null) {
            notify.onRemoteUserOnLineNotify(remote.userId);
            notify.onRemoteTrackAvailableNotify(remote.userId, AliRtcAudioTrack.AliRtcAudioTrackMic, video);
        }
        if (listener != null) listener.onSubscribeResult(remote.userId, 0, video, AliRtcAudioTrack.AliRtcAudioTrackMic);
    }
}
