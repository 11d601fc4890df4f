/*
 * Static wrappers around AsyncHttpClient that build a new client for every request with a
 * 15-second timeout, so calls share no client state. Responses go straight to the caller's
 * handler. Overloads that take RequestParams first add a "deviceId" entry from the
 * TelephonyManager of HkApplication.application, which changes the caller's params object.
 * getUserAgent builds a slash-separated identity string once and caches it in a static field.
 */
package com.zalvavex.phone.treadmill.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalvavex.phone.treadmill.HkApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();

	private static String appUserAgent = null;

	public static void get(String url, AsyncHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();// 建立AsyncHttpClient对象
		// setTimeout takes milliseconds, so 15 * 1000 gives a 15-second limit.
		client.setTimeout(15 * 1000);
		client.get(url, res);// 执行Get方法
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler res) {
		// HkApplication.application must already be set, because its context supplies the
		// telephony service that gives the device id added to every parameterised request.
		String deviceId = getTelManager(HkApplication.application).getDeviceId();
		params.put("deviceId", deviceId);
		AsyncHttpClient client = new AsyncHttpClient();// 建立AsyncHttpClient对象
		client.setTimeout(15 * 1000);
		client.get(url, params, res);// 执行Get方法
	}

	public static void get(String url, JsonHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();// 建立AsyncHttpClient对象
		client.setTimeout(15 * 1000);
		client.get(url, res);// 执行Get方法
	}

	public static void get(String url, RequestParams params, JsonHttpResponseHandler res) {
		String deviceId = getTelManager(HkApplication.application).getDeviceId();
		params.put("deviceId", deviceId);
		AsyncHttpClient client = new AsyncHttpClient();// 建立AsyncHttpClient对象
		client.setTimeout(15 * 1000);
		client.get(url, params, res);// 执行Get方法
	}
	
	public static void get(String url,BinaryHttpResponseHandler bHandler){
		AsyncHttpClient client = new AsyncHttpClient();// 建立AsyncHttpClient对象
		client.setTimeout(15 * 1000);
		client.get(url, bHandler);// 执行Get方法
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String deviceId = getTelManager(HkApplication.application).getDeviceId();
		params.put("deviceId", deviceId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15 * 1000);
		client.post(url, params, responseHandler);
	}

	/**
	 * Fetches the system telephony service from the given context; every caller here passes
	 * HkApplication.application.
	 */
	public static TelephonyManager getTelManager(final Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm;
	}

	public static String getUserAgent(HkApplication application) {
		// The string is built on the first call and kept in the static field, so later calls
		// return it unchanged. For example, version name 1.2, code 5 on Android 9 gives the prefix
		// followed by "/1.2_5/Android/9/", the model and then the app id.
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("Tripaway");
			ua.append("/" + application.getPackageInfo().versionName + "_" + application.getPackageInfo().versionCode);// app版本信息
			ua.append("/Android/" + Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + Build.MODEL); // 手机型号
			ua.append("/" + application.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
}
