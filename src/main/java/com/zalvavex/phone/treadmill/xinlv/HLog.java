/*
 * Static helpers that log to Android's Log under a tag, with the method name as a prefix, and show
 * short toasts; nothing is kept between calls.
 */
package com.zalvavex.phone.treadmill.xinlv;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Log wrapper for the heart-rate code: tag, method and message; plus a short toast.
 */
public class HLog {

	public static void i(String tag, String method, String msg) {
		// Each line reads "method: msg"; for example, method "connect" and msg "ok" give "connect:
		// ok".
		Log.i(tag, method + ": " + msg);
	}

	public static void d(String tag, String method, String msg) {
		Log.d(tag, method + ": " + msg);
	}

	public static void w(String tag, String method, String msg) {
		Log.w(tag, method + ": " + msg);
	}

	public static void e(String tag, String method, String msg) {
		Log.e(tag, method + ": " + msg);
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
