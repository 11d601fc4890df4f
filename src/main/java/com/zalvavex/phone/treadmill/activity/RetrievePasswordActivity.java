/*
 * Resets a forgotten password by phone number. One button asks the server for an SMS code and
 * locks itself for a 60-second countdown; the other posts the new password and the typed code as a
 * forgotPassword request. Ticks from a single-thread scheduler go through the Handler, so timeSpan
 * and the button only change on the main thread. The code returned by sendSms is kept in
 * mVerifycode and must equal the typed code before the reset request is sent. On success the
 * server's info text is shown and the screen closes.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 找回密码界面
 *
 */
public class RetrievePasswordActivity extends Activity implements View.OnClickListener {

	private EditText retrieve_phone, retrieve_password, retrieve_verifycode;
	private Button get_verifycode_btn, retrieve_btn;
	/**
	 * Seconds left in the resend countdown; set to 60 for each code request and lowered only in
	 * the handler.
	 */
	private int timeSpan;
	//取验证码发送到手机的返回值
	private String mVerifycode = "";
	//发送定时器
	private ScheduledExecutorService scheduledExecutorService;
	protected static final String TAG = "RetrievePasswordActivity";
	/**
	 * Each message lowers timeSpan by one: 60 becomes 59 on the first tick and the label shows the
	 * againget text with (59). At 0 the scheduler is shut down and the button is enabled again.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			timeSpan = timeSpan - 1;
			if (timeSpan == 0) {
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				get_verifycode_btn.setEnabled(true);
				get_verifycode_btn.setText(getResources().getString(R.string.get));
			} else {
				get_verifycode_btn.setText(getResources().getString(R.string.againget) + "(" + timeSpan + ")");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.retrieve_password_activity);
		initAliIcon();
		retrieve_phone = (EditText) findViewById(R.id.retrieve_phone);
		retrieve_password = (EditText) findViewById(R.id.retrieve_password);
		retrieve_verifycode = (EditText) findViewById(R.id.retrieve_verifycode);
		get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
		retrieve_btn = (Button) findViewById(R.id.retrieve_btn);

		get_verifycode_btn.setOnClickListener(this);
		retrieve_btn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the scheduler so no ticks reach the handler once the screen is destroyed.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		super.onDestroy();
	}

	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.get_verifycode_btn:
				queryVerifycode();
				break;
			case R.id.retrieve_btn:
				retrievePassword();
				break;
		}
	}


	/**
	 * 查询验证码
	 */
	private void queryVerifycode(){
		//上传的手机号
		String phone = retrieve_phone.getText()
				.toString();
		if (phone != null && !phone.isEmpty()) {
			// The countdown and the button lock start before the request, so even a failed SMS
			// call leaves the button locked for the full 60 seconds.
			timeSpan = 60;
			//发送验证码的按钮禁用
			get_verifycode_btn.setEnabled(false);
			//重新获取验证码的倒计时
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			//创建一个线程池，它可安排在给定延迟后运行命令或者定期地执行。
			//它包含了Timer类的所有功能，同时还具有使用线程池执行多个任务的有点
			scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// Only posts a message; the handler does the work on the main thread.
					handler.obtainMessage().sendToTarget();
				}
				//线程的延迟，等待1秒
			}, 1, 1, TimeUnit.SECONDS);
			//发送短信获取验证码
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "sendSms");
			//上传的值：手机号
			params.put("mobile", phone);
			//判断应用程序使用语言
			if (HkApplication.isEn(this)) {
				params.put("language", "en");
			}

			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					//记录请求链接
					LogUtil.i(TAG, "queryVerifycode/setRequestURI",
							requestURI.toString());
				}
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
					LogUtil.i(TAG, "queryVerifycode/onSuccess",
							response.toString());
					JSONObject result = response
							.optJSONObject("result");
					String error = response
							.optString("error");
					// An empty error or the text null means success; otherwise the server's
					// message is shown as it came.
					if (!TextUtils.isEmpty(error)
							&& !error.equals("null")) {
						Toast.makeText(RetrievePasswordActivity.this,
								error, Toast.LENGTH_LONG).show();
					} else {
						//取验证码发送到手机的返回值
						String info = result == null ? "" : result.optString("info");
						// A missing result stores an empty code, so retrievePassword rejects every
						// entry until a later reply supplies a code.
						mVerifycode = info;
					}
				}

				public void onFailure(
						int statusCode,
						Header[] headers,
						Throwable throwable,
						JSONObject errorResponse) {
					Toast.makeText(RetrievePasswordActivity.this,
							R.string.verificationfail,
							Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else {
			//请输入手机号
			Toast.makeText(this, R.string.enternumber, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 找回密码
	 */
	private void retrievePassword(){
		//上传的手机号
		String phone = retrieve_phone.getText()
				.toString();
		//新密码
		String password = retrieve_password
				.getText().toString();
		//验证码
		String verifycode = retrieve_verifycode
				.getText().toString();
		// Only the first empty field gets a toast, checked as phone, then password, then code;
		// after that the typed code must match mVerifycode.
		if(phone.isEmpty()){
			//请输入手机号
			Toast.makeText(this, R.string.enternumber, Toast.LENGTH_SHORT)
					.show();
		} else if (password.isEmpty()) {
			//请输入密码
			Toast.makeText(this, R.string.enterpassword, Toast.LENGTH_SHORT)
					.show();
		} else if (verifycode.isEmpty()) {
			//请输入验证码
			Toast.makeText(this, R.string.verification, Toast.LENGTH_SHORT)
					.show();
		} else if (!TextUtils.isEmpty(mVerifycode)
				&& mVerifycode.equals(verifycode)) {
			// There is no repeat-password field here, so the one password goes straight into the
			// request.
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "forgotPassword");
			//上传参数：新密码
			params.put("password", password);
			//上传的手机号
			params.put("mobile", phone);
			//上传的验证码
			params.put("verifycode", verifycode);
			//判断应用程序使用语言
			if (HkApplication.isEn(this)) {
				params.put("language", "en");
			}
			final LoadingDialog loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					//请求参数中含有密码，只记录路径
					LogUtil.i(TAG, "retrievePassword/setRequestURI",
							requestURI.getPath());
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
					LogUtil.i(TAG, "retrievePassword/onSuccess",
							response.toString());
					// Cleared on any reply so the delayed timeout check in onFinish stays silent.
					isTimeOut = false;
					JSONObject result = response
							.optJSONObject("result");
					String error = response
							.optString("error");
					if (!TextUtils.isEmpty(error)
							&& !error.equals("null")) {
						Toast.makeText(RetrievePasswordActivity.this,
								error, Toast.LENGTH_LONG).show();
					} else {
						// The info text is the success message before the screen closes; a reply
						// without a result shows an empty toast.
						String s = result == null ? "" : result.optString("info");
						Toast.makeText(RetrievePasswordActivity.this,
								s, Toast.LENGTH_SHORT)
								.show();
						RetrievePasswordActivity.this.finish();
					}
				}

				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
					isTimeOut = false;
					Toast.makeText(RetrievePasswordActivity.this,
							R.string.retrievefail, Toast.LENGTH_SHORT)
							.show();
				}

				// Runs after onSuccess or onFailure. The dialog is cancelled, and 2000 ms later
				// the timeout toast shows only if isTimeOut is still set.
				@Override
				public void onFinish() {
					super.onFinish();
					if (this != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isTimeOut && RetrievePasswordActivity.this != null) {
								Toast.makeText(
										RetrievePasswordActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}, 2000);
				}
			});
		}else{
			//请获取验证码
			Toast.makeText(this, R.string.noVerification, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Starts true; only the callbacks of the reset request clear it.
	 */
	private boolean isTimeOut = true;

}
