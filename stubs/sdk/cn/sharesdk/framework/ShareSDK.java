/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves: the entry point that hands out the
 * share platforms by name. Nothing has to be set up or torn down for the stand-in.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
