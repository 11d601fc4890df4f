/*
 * Stand-in for the offline TTS SDK (cn.yunzhisheng.tts.offline): the speech player that tts/Speach drives.
 */
package cn.yunzhisheng.tts.offline.basic;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;

public interface ITTSControl {
	void setTTSListener(TTSPlayerListener listener);

	void init();

	void play(String text);

	void stop();

	void release();
}
