/*
 * Shows the app name with its version name and asks the server whether a newer build exists. The
 * check runs twice: silently from onCreate (checkUpdate(true)), where it only shows or hides the
 * new-version marker, and again when the user taps the update row (checkUpdate(false)), where it
 * shows a dialog, starts a download at once or toasts the result. Both paths share the same
 * request and response parsing and differ only through isCheckFlag. download() is the single exit
 * to fetching the package, either through DownloadService or by opening the URL.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.dialog.UpdateDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.service.DownloadService;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 关于
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * Tag passed to LogUtil so request URIs and responses from checkUpdate can be found in the
	 * log.
	 */
	protected static final String TAG = "AboutActivity";

	
	/**
	 * Filled by getVersionInfo as the app name, then ":V", then versionName, so a version name of
	 * 1.2 shows as "<app name>:V1.2".
	 */
	private TextView appVersion; // 软件版本号

	/**
	 * Marker that a silent check shows when the server reports an update and hides when it reports
	 * none; it is also styled through AliIconUtil.
	 */
	private TextView flag_new_app;
	private RelativeLayout layout_update_app;

	
	/**
	 * Views are looked up before initAliIcon because that method styles flag_new_app, and the
	 * silent checkUpdate runs last so the marker exists before any response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局文件
		System.gc();
		setContentView(R.layout.about_activity);
		PhotoUtil.setBackground(this);
		this.appVersion = (TextView) this.findViewById(R.id.app_version);
		this.flag_new_app = (TextView) this.findViewById(R.id.flag_new_app);
		this.layout_update_app = (RelativeLayout) this
				.findViewById(R.id.layout_update_app);
		this.layout_update_app.setOnClickListener(this);

		RelativeLayout layout_contact_us = (RelativeLayout) this
				.findViewById(R.id.layout_contact_us);
		layout_contact_us.setOnClickListener(this);

		RelativeLayout layout_use_explain = (RelativeLayout) this
				.findViewById(R.id.layout_use_explain);
		layout_use_explain.setOnClickListener(this);

		initAliIcon();

		this.getVersionInfo();

		this.checkUpdate(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Hooks the back button and passes the arrow labels and the new-version marker to
	 * AliIconUtil.initIcon; flag_new_app must already be assigned or a null view would be passed.
	 */
	private void initAliIcon() {
		TextView button_back = (TextView) this.findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		TextView update_right_arrow = (TextView) this
				.findViewById(R.id.update_right_arrow);
		TextView use_right_arrow = (TextView) this
				.findViewById(R.id.use_right_arrow);
		TextView contact_right_arrow = (TextView) this
				.findViewById(R.id.contact_right_arrow);

		AliIconUtil.initIcon(this, button_back);
		AliIconUtil.initIcon(this, update_right_arrow);
		AliIconUtil.initIcon(this, use_right_arrow);
		AliIconUtil.initIcon(this, contact_right_arrow);
		AliIconUtil.initIcon(this, this.flag_new_app);

	}

	/**
	 * 获取版本信息
	 */
	private void getVersionInfo() {
		// 获取包管理者对象
		PackageManager pm = this.getPackageManager();
		// If the package lookup fails, the label keeps whatever text the layout gave it.
		try {
			// 获取指定包的相关信息---版本信息为清单文件中的信息
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
					0);
			String versionName = packageInfo.versionName;
			// 更新textview中显示的当前版本名称
			this.appVersion.setText(this.getResources().getString(
					R.string.app_name)
					+ ":V" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns versionCode, or 0 when the lookup fails; checkUpdate sends it as the appVersion
	 * string, for example "12".
	 */
	private int getVersion() {
		int version = 0;
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
					0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;

		// A user-initiated check, so the server's answer becomes visible as a dialog, a download
		// or a toast.
		case R.id.layout_update_app:
			// 检查更新
			this.checkUpdate(false);
			break;
		case R.id.layout_contact_us:
			intent = new Intent(this, ContactUsActivity.class);
			this.startActivity(intent);
			break;

		}
	}

	/**
	 * isCheckFlag true means the quiet startup check (only the marker changes, failures are
	 * silent); false means the user asked, so every outcome is reported.
	 */
	private void checkUpdate(final boolean isCheckFlag) {
		RequestParams params = new RequestParams();

		String requestId = HkApplication.application.getAppId();

		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		params.put("requestId", requestId);
		params.put("deviceId", telephonyManager.getDeviceId());
		params.put("method", "start");
		params.put("appVersion", "" + this.getVersion());
		
		// 设备型号
		params.put("deviceModel", Build.MODEL);
		// 操作系统 - Android
		params.put("platType", "A");
		// 操作系统版本 Android - Build.VERSION.RELEASE
		params.put("platDesc", Build.VERSION.RELEASE);
		
		//languge
		if(HkApplication.isEn(this)){
			// The language parameter is sent only for English; otherwise it is left out of the
			// request.
			params.put("language", "en");
			
		}
		
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			/**
			 * 获取网络的真实路径
			 */
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "checkUpdate/setRequestURI",
						requestURI.toString());
			}

			/**
			 * 调用成功
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "checkUpdate/onSuccess", response.toString());

				// The answer sits at result.versionCheck; if either object is missing, nothing
				// happens, not even a toast for a user-initiated check.
				JSONObject resultObject = response.optJSONObject("result");
				if (resultObject != null) {
					JSONObject versionCheck = resultObject
							.optJSONObject("versionCheck");
					if (versionCheck != null) {
						// 是否需要升级 Y/N
						String needUpdate = versionCheck
								.optString("needUpdate");

						// 是否允许跳过 Y/N
						String allowSkip = versionCheck.optString("allowSkip");
						String verDesc = versionCheck.optString("verDesc");
						String httpurl = versionCheck.optString("downloadUrl");

						// Only the exact string "Y" counts; optString yields an empty string for a
						// missing key, so a missing flag takes the no-update branch.
						if (needUpdate != null && needUpdate.equals("Y")) {
							
							UpdateDialog alerDialog = null;
							// The dialog is built only for user-initiated checks, and its confirm
							// action starts download with the server's URL.
							if(!isCheckFlag){
								 alerDialog = new UpdateDialog(
									AboutActivity.this, new UpdateDialog.AlertListener() {

										@Override
										public void alert() {
											try {
												download(httpurl);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, AboutActivity.this.getResources().getString(
											R.string.app_name), verDesc);
							}
							Map<String, String> map = new HashMap<String, String>();
							map.put("url", httpurl);
							map.put("info", verDesc);
							// allowSkip "N" marks a forced update: a user-initiated check
							// downloads immediately with no dialog, while the silent check only
							// shows the marker.
							if (allowSkip != null && allowSkip.equals("N")) {
								map.put("status", "force");
								
								if(isCheckFlag){
									flag_new_app.setVisibility(View.VISIBLE);
								}else{
									try {
										download(httpurl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							} else {
								map.put("status", "recommend");
								if(isCheckFlag){
									flag_new_app.setVisibility(View.VISIBLE);
								}else{
									// alerDialog is non-null here because this branch runs only
									// when isCheckFlag is false, which is the case that built it
									// above.
									alerDialog.show();
								}
								
							}

						} else {
							// 不需要升级
							if(isCheckFlag){
								flag_new_app.setVisibility(View.GONE);
							}else{
								Toast.makeText(AboutActivity.this, R.string.latestversion, Toast.LENGTH_SHORT)
								.show();
							}
							
						}

						LogUtil.i(TAG, "checkUpdate/onSuccess", httpurl);
					}
				}
			}

			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Network failures are reported only when the user asked; the startup check fails
				// without a message.
				if(!isCheckFlag){
					Toast.makeText(AboutActivity.this, R.string.updatefailed,
							Toast.LENGTH_SHORT).show();
				}
				
			}

			
		});

	}
	/**
	 * The download path depends on the API level: on Gingerbread and later the URL goes to
	 * DownloadService, and on older devices it is handed to whatever app views URLs.
	 */
	private void download(String dl) throws Exception {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			Intent intent = new Intent(this, DownloadService.class);
			 intent.putExtra("url",dl);
			 // The isRunning guard stops a second tap from starting another download while one is
			 // in progress.
			 if(!DownloadService.isRunning){
				 startService(intent);
			 }
		}else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));	
			startActivity(intent);
		}    
	  }

	
}
