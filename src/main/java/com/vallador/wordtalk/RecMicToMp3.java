package com.vallador.wordtalk;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to a file as AAC in an MPEG-4 container (MediaPlayer sniffs the
 * container, so the ".mp3" names callers use still play). Status goes to the handler as msg.what:
 * 0 started, 1 stopped, 2-8 errors. MediaRecorder has no separate buffer-size, encode or write
 * stage, so only 3 (create file), 4 (start), 5 (recording) and 8 (close file) are sent.
 */
public class RecMicToMp3 {
    private static final String TAG = "RecMicToMp3";

    private static final int MSG_REC_STARTED = 0;
    private static final int MSG_REC_STOPPED = 1;
    private static final int MSG_ERROR_CREATE_FILE = 3;
    private static final int MSG_ERROR_REC_START = 4;
    private static final int MSG_ERROR_AUDIO_RECORD = 5;
    private static final int MSG_ERROR_CLOSE_FILE = 8;

    private Handler mHandler;
    private String mFilePath;
    private MediaRecorder mRecorder;

    public void setHandle(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sets the output path for the next start(). The tag names the clip in the log only;
     * MediaRecorder writes no title metadata.
     */
    public void setFile(String path, String tag) {
        mFilePath = path;
        Log.d(TAG, "setFile " + tag + " -> " + path);
    }

    public void start() {
        if (mRecorder != null) return;

        File file = mFilePath == null ? null : new File(mFilePath);
        if (file == null || (file.getParentFile() != null && !file.getParentFile().isDirectory()
                && !file.getParentFile().mkdirs())) {
            sendMessage(MSG_ERROR_CREATE_FILE);
            return;
        }

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "recorder error " + what + "/" + extra);
                    release();
                    sendMessage(MSG_ERROR_AUDIO_RECORD);
                }
            });
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare failed", e);
            recorder.release();
            sendMessage(MSG_ERROR_CREATE_FILE);
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "setup failed", e);
            recorder.release();
            sendMessage(MSG_ERROR_REC_START);
            return;
        }

        try {
            recorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "start failed", e);
            recorder.release();
            sendMessage(MSG_ERROR_REC_START);
            return;
        }
        mRecorder = recorder;
        sendMessage(MSG_REC_STARTED);
    }

    public void stop() {
        if (mRecorder == null) return;

        boolean stopped;
        try {
            mRecorder.stop();
            stopped = true;
        } catch (RuntimeException e) {
            // stop() throws when nothing usable was recorded; the partial file is removed.
            Log.e(TAG, "stop failed", e);
            stopped = false;
            new File(mFilePath).delete();
        }
        release();
        sendMessage(stopped ? MSG_REC_STOPPED : MSG_ERROR_CLOSE_FILE);
    }

    public boolean isRecording() {
        return mRecorder != null;
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void sendMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
