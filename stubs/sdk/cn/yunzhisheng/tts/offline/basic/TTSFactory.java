/*
 * Stand-in for the offline TTS SDK (cn.yunzhisheng.tts.offline): its factory makes a player that hands
 * the text on to Android's own TextToSpeech and reports its progress to the listener.
 */
package cn.yunzhisheng.tts.offline.basic;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;
import cn.yunzhisheng.tts.offline.common.USCError;

public class TTSFactory {

	/**
	 * The appKey argument is ignored here, while the real offline TTS SDK uses it to identify the
	 * app; this stub's player needs no key.
	 */
	public static ITTSControl createTTSControl(Context context, String appKey) {
		return new AndroidTTSControl(context.getApplicationContext());
	}

	private static class AndroidTTSControl implements ITTSControl {
		private final Context context;
		private TextToSpeech tts;
		private TTSPlayerListener listener;
		private int utterance;

		AndroidTTSControl(Context context) {
			this.context = context;
		}

		@Override
		public void setTTSListener(TTSPlayerListener listener) {
			this.listener = listener;
		}

		@Override
		public void init() {
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (listener == null) {
						return;
					}
					if (status == TextToSpeech.SUCCESS) {
						listener.onInitFinish();
					} else {
						listener.onError(new USCError(status, "init failed"));
					}
				}
			});
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					if (listener != null) listener.onPlayBegin();
				}

				@Override
				public void onDone(String utteranceId) {
					if (listener != null) listener.onPlayEnd();
				}

				@Override
				public void onError(String utteranceId) {
					if (listener != null) listener.onError(new USCError(TextToSpeech.ERROR, utteranceId));
				}
			});
		}

		@Override
		public void play(String text) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance" + (++utterance));
		}

		@Override
		public void stop() {
			tts.stop();
			if (listener != null) listener.onCancel();
		}

		@Override
		public void release() {
			tts.shutdown();
		}
	}
}
