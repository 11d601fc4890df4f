/*
 * Shows an error text passed in through the launching Intent and lets the user either send it to
 * the server or dismiss the screen. onCreate keeps the text in errorInfo and displays it after an
 * explanatory string, and the submit button leads to submitBug. submitBug packs errorInfo with app
 * version, device and OS details into a GET request. The response handler decides whether the
 * activity closes: it finishes only when the server reports no error, and stays open after a
 * server error or a transport failure so the user can retry or cancel.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class BugReportActivity extends Activity implements OnClickListener {

	protected static final String TAG = "BugReportActivity";

	/**
	 * Value of the intent extra "error". If the extra is absent this is null, and string
	 * concatenation then displays the word null.
	 */
	private String errorInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report_activity);

		errorInfo = getIntent().getStringExtra("error");

		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
		TextView btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		TextView text_bug = (TextView) findViewById(R.id.text_bug);
		String sorry = getResources().getString(R.string.bug_explain);
		text_bug.setText(sorry + "\n" + errorInfo);

		btn_submit.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			submitBug();
			break;
		case R.id.btn_cancle:
			finish();
			break;
		}
	}

	/**
	 * Reads the versionCode of this app's own package. It returns 0 when the lookup throws, so
	 * such a report carries appVersion "0".
	 */
	private int getVersion() {
		int versionCode = 0;
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void submitBug() {
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		params.put("requestId", requestId);
		params.put("deviceId", tm.getDeviceId());
		params.put("method", "recordError");
		params.put("appVersion", getVersion() + "");
		params.put("deviceModel", Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", Build.VERSION.RELEASE);
		params.put("error", errorInfo);
		// A language parameter is sent only for English; otherwise none is added.
		if(HkApplication.isEn(this)){
			params.put("language", "en");
		}
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "submitBug/setRequestURI", requestURI.toString());
			}

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtil.i(TAG, "submitBug/onSuccess", response.toString());
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The error field counts as set only when it is non-empty and not the literal text
				// "null", which optString yields for a JSON null. For example,
				// {"error":null,"result":{"info":"ok"}} takes the else branch, toasts "ok" and
				// closes the screen.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(BugReportActivity.this, error, Toast.LENGTH_LONG).show();
				} else {
					// A missing result object gives an empty toast instead of a crash, and
					// finish() still runs, so every report without a server error closes this
					// screen.
					String info = result == null ? "" : result.optString("info");
					Toast.makeText(BugReportActivity.this, info, Toast.LENGTH_LONG).show();
					finish();
				}
			}

			// A transport failure only shows a short toast and leaves the activity open, so the
			// report can be sent again.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(BugReportActivity.this, R.string.sendfail, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
