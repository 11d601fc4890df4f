/*
 * Wraps one shared offline text-to-speech control. initTts must run before the other methods: it
 * creates the control with the configured key, attaches a listener and initializes it. TTSPlay
 * speaks non-empty text, and stops first if a play is still marked as running. The listener clears
 * that mark when playback ends or reports an error. release frees the control.
 */
package com.zalvavex.phone.treadmill.tts;

import android.content.Context;
import android.text.TextUtils;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;
import cn.yunzhisheng.tts.offline.basic.ITTSControl;
import cn.yunzhisheng.tts.offline.basic.TTSFactory;
import cn.yunzhisheng.tts.offline.common.USCError;

public class Speach {
    /**
     * True from a play call until the listener reports end or error; cancel does not clear it.
     */
    private static boolean TTS_PLAY_FLAGE = false;
    private static ITTSControl mTTSPlayer;

    public static void initTts(Context context) {
        mTTSPlayer = TTSFactory.createTTSControl(context, Config.appKey);
        mTTSPlayer.setTTSListener(new TTSPlayerListener() {

            @Override
            public void onPlayBegin() {

            }

            @Override
            public void onPlayEnd() {
                setTTSReady();
            }

            @Override
            public void onInitFinish() {

            }

            @Override
            public void onError(USCError arg0) {
                setTTSReady();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onBuffer() {

            }
        });
        mTTSPlayer.init();
    }

    public static void TTSPlay(String text) {
        // Empty text, or a call before initTts, does nothing.
        if (!TextUtils.isEmpty(text) && null != mTTSPlayer) {
            if (!TTS_PLAY_FLAGE) {
                mTTSPlayer.play(text);
                setTTSPlaying();
            } else {
                // Stop and reset the flag before replaying, so the new text replaces the one still
                // speaking.
                mTTSPlayer.stop();
                setTTSReady();
                mTTSPlayer.play(text);
                setTTSPlaying();
            }
        }
    }

    public static void release() {
        mTTSPlayer.release();
    }

    private static void setTTSReady() {
        TTS_PLAY_FLAGE = false;
    }

    private static void setTTSPlaying() {
        TTS_PLAY_FLAGE = true;
    }

}
