/*
 * Records microphone audio with MediaRecorder to an AAC file in an MPEG-4 container and reports
 * the sound level and elapsed time while recording. startRecord starts a recorder, then posts a
 * main-thread runnable that reposts itself each interval until release removes it. Pause, resume,
 * stop and cancel all act on that one recorder and share the elapsed-time fields. Elapsed time is
 * the time banked before the last pause plus the time since the last start or resume, so paused
 * spans are not counted. stopRecord keeps the file and returns its length, while cancelRecord
 * deletes it.
 */
package com.jalbetra.finechat.publish.audio;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * 录音：MediaRecorder 录到文件，录音中每 100ms 回调一次分贝与已录时长（毫秒）
 */
public class AudioRecorder {

    public interface OnAudioStatusUpdateListener {
        void onRecordUpdate(double db, long time);

        void onRecordStop(String filePath);

        void onMaxDurationReached();
    }

    /**
     * Poll period of the status runnable, in milliseconds.
     */
    private static final int UPDATE_INTERVAL = 100;
    /**
     * Bound to the main looper, so status updates reach the listener on the main thread whichever
     * thread started recording.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mMediaRecorder;
    private OnAudioStatusUpdateListener mListener;
    private String mFilePath;
    private long mStartTime;
    private long mRecordedTime;
    private boolean mPausing;

    private final Runnable mUpdateStatus = new Runnable() {
        @Override
        public void run() {
            // Guards a run that was queued before release; with no recorder the loop ends without
            // reposting.
            if (mMediaRecorder == null) {
                return;
            }
            // While paused no update is sent, but the loop keeps reposting, so updates resume with
            // no new post.
            if (mListener != null && !mPausing) {
                int amplitude = mMediaRecorder.getMaxAmplitude();
                // Converts amplitude to decibels as 20·log10(a); an amplitude of 0 or 1 gives 0,
                // and 1000 gives 60.
                mListener.onRecordUpdate(amplitude > 1 ? 20 * Math.log10(amplitude) : 0, getRecordTime());
            }
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        mListener = listener;
    }

    public void startRecord(String filePath) throws AudioRecorderException {
        startRecord(filePath, 0);
    }

    /**
     * @param maxDuration 最长录音时间（毫秒），到时回调 onMaxDurationReached；0 不限
     */
    public void startRecord(String filePath, int maxDuration) throws AudioRecorderException {
        // Drops any earlier recorder and its status loop first, so a second start replaces the
        // first recording. The earlier file is kept, and no onRecordStop is sent for it.
        release();
        File parent = new File(filePath).getParentFile();
        // A path with no directory part has no parent to create.
        if (parent != null) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            // 0 or a negative value leaves the length unlimited.
            if (maxDuration > 0) {
                recorder.setMaxDuration(maxDuration);
                recorder.setOnInfoListener((mr, what, extra) -> {
                    // This only notifies the listener; what follows, such as calling stopRecord,
                    // is left to the caller.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mListener != null) {
                        mListener.onMaxDurationReached();
                    }
                });
            }
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            throw new AudioRecorderException(e);
        }
        // The fields are set only after start succeeds.
        mMediaRecorder = recorder;
        mFilePath = filePath;
        mRecordedTime = 0;
        // Counting starts from zero at this instant.
        mStartTime = SystemClock.elapsedRealtime();
        // The first update fires on the next main-loop turn and then every interval.
        mHandler.post(mUpdateStatus);
    }

    public void pauseRecord() {
        // MediaRecorder.pause exists only from API 24 (N). On older devices this call does nothing
        // and recording continues.
        if (mMediaRecorder == null || mPausing || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        mMediaRecorder.pause();
        // Elapsed time is banked before mPausing is set, because getRecordTime still adds live
        // time while the flag is false. For example, 3000 ms banked plus 2000 ms since the last
        // resume banks 5000.
        mRecordedTime = getRecordTime();
        mPausing = true;
    }

    public void resumeRecord() {
        if (mMediaRecorder == null || !mPausing) {
            return;
        }
        mMediaRecorder.resume();
        mPausing = false;
        // Counting restarts from now, on top of the banked time. No API check is needed here
        // because mPausing is only set where pause is supported.
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * 停止录音
     *
     * @return 录音时长（毫秒）
     */
    public long stopRecord() {
        if (mMediaRecorder == null) {
            return 0;
        }
        // Read before stop and release, because release clears the pause flag that getRecordTime
        // depends on.
        long time = getRecordTime();
        try {
            // When stop throws, the file is deleted, onRecordStop is not sent and 0 is returned.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // 录音太短，没有有效数据
            new File(mFilePath).delete();
            release();
            return 0;
        }
        // Released before the callback, so isRecording already returns false inside onRecordStop.
        release();
        if (mListener != null) {
            mListener.onRecordStop(mFilePath);
        }
        return time;
    }

    public void cancelRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            // A stop failure is ignored here because the file is deleted either way.
            mMediaRecorder.stop();
        } catch (RuntimeException ignored) {
        }
        release();
        // Deleted after release, once the recorder no longer holds the file.
        new File(mFilePath).delete();
    }

    public boolean isRecording() {
        // Also true while paused; only release clears it.
        return mMediaRecorder != null;
    }

    public boolean isRecordPauseing() {
        return mPausing;
    }

    private long getRecordTime() {
        // While paused, returns the banked total; while running, returns the banked time plus the
        // time since the last start or resume.
        return mPausing ? mRecordedTime : mRecordedTime + SystemClock.elapsedRealtime() - mStartTime;
    }

    private void release() {
        // Removing the callback first ends the status loop. This method also runs on failed stops
        // and before each new start.
        mHandler.removeCallbacks(mUpdateStatus);
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mPausing = false;
    }
}
