/*
 * Stand-in for the offline TTS SDK (cn.yunzhisheng.tts.offline): the error handed to onError.
 */
package cn.yunzhisheng.tts.offline.common;

public class USCError {
	public final int code;
	public final String msg;

	public USCError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
