/*
 * Sends a request through HttpUtil.get to StubServer and checks both ends. The reply must reach
 * the JsonHttpResponseHandler, and the server must have recorded the parameters, including a
 * deviceId that the caller never put in params.
 */
package com.zalvavex.phone.treadmill.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.TestUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	@Test
	public void requestCarriesParamsAndDeviceIdAndAnswerIsParsed() {
		// The device id is set on the TelephonyManager shadow; the check on sent.get("deviceId")
		// below shows that HttpUtil reads it from there.
		shadowOf((TelephonyManager) HkApplication.application.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("device-7");
		RequestParams params = new RequestParams();
		params.put("requestId", HkApplication.application.getAppId());
		params.put("method", "start");
		params.put("appVersion", "0");
		// A one-slot array lets the anonymous handler hand its result back to the test, and
		// waitFor polls until that slot is filled.
		final JSONObject[] answer = new JSONObject[1];
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		TestUtil.waitFor(() -> answer[0] != null);
		assertEquals("Y", answer[0].optJSONObject("result").optJSONObject("versionCheck").optString("needUpdate"));
		Map<String, String> sent = StubServer.get().last("start");
		assertEquals("device-7", sent.get("deviceId"));
		assertEquals("0", sent.get("appVersion"));
	}
}
