/*
 * Stand-in for the offline TTS SDK (cn.yunzhisheng.tts.offline), which is not served by any registry:
 * the callbacks of a speech player, as tts/Speach implements them.
 */
package cn.yunzhisheng.tts.offline;

import cn.yunzhisheng.tts.offline.common.USCError;

public interface TTSPlayerListener {
	void onPlayBegin();

	void onPlayEnd();

	void onInitFinish();

	void onError(USCError error);

	void onCancel();

	void onBuffer();
}
