/*
 * Drives account sign-up by phone number. One button asks the server to send an SMS code and
 * starts a 60-second countdown that keeps that button disabled; the other validates the form and
 * posts a register request. The countdown runs on a single-thread scheduler whose ticks are handed
 * to the Handler, so only the main thread touches timeSpan and the button. The sendSms reply
 * stores a code in mVerifycode, and register only goes ahead when the typed code equals it. A
 * successful reply saves the token, rebuilds GVariable.memberList and currentMember, broadcasts to
 * MainActivity and closes the screen.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";
    private EditText register_phone, register_password, register_verifycode, register_password_two;
    private Button get_verifycode_btn, register_btn;
    /**
     * Seconds left in the resend countdown; queryVerifycode sets it to 60 and only the handler
     * lowers it, on the main thread.
     */
    private int timeSpan;
    /**
     * Code taken from result.info of the last successful sendSms reply; it stays empty until then,
     * and while it is empty register refuses every typed code.
     */
    private String mVerifycode = "";
    /**
     * Created anew for each code request, and shut down when the countdown reaches zero or the
     * activity is destroyed.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Gets one message per second from the scheduler and runs on the main thread, where it was
     * created, so it may change the button. Example: the first tick takes timeSpan from 60 to 59
     * and the label becomes the againget text plus (59); on the sixtieth tick it reaches 0, the
     * scheduler stops and the button is enabled again with the get text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timeSpan--;
            if (timeSpan == 0) {
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.shutdown();
                }
                get_verifycode_btn.setEnabled(true);
                get_verifycode_btn.setText(getResources().getString(R.string.get));
            } else {
                get_verifycode_btn.setText(getResources().getString(R.string.againget) + "("
                        + timeSpan + ")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays in GVariable.activityList for its whole life; onDestroy removes it, so
        // the two calls must stay paired.
        GVariable.activityList.add(this);
        System.gc();
        setContentView(R.layout.register_activity_new);
        initAliIcon();
        register_phone = (EditText) findViewById(R.id.register_phone);
        register_password = (EditText) findViewById(R.id.register_password);
        register_verifycode = (EditText) findViewById(R.id.register_verifycode);
        get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
        register_password_two = (EditText) findViewById(R.id.register_password_two);
        register_btn = (Button) findViewById(R.id.register_btn);
        // The back view and both buttons share this activity as listener; onClick tells them apart
        // by view id.
        get_verifycode_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so the scheduler no longer posts ticks to the handler once the
        // screen is gone.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        GVariable.activityList.remove(this);
        super.onDestroy();
    }

    /**
     * Wires the back view to onClick and lets AliIconUtil set up its icon.
     */
    private void initAliIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this, button_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.get_verifycode_btn:
                queryVerifycode();
                break;
            case R.id.register_btn:
                register();
                break;
        }
    }

    /**
     * An empty phone only gets a toast. Otherwise the countdown starts before the request is sent,
     * so the button stays locked even if the SMS call fails.
     */
    private void queryVerifycode() {
        String phone = register_phone.getText().toString();
        if (phone != null && !phone.isEmpty()) {
            timeSpan = 60;
            // The button stays disabled until the handler's countdown reaches zero, so a second
            // click cannot start another scheduler while one is running.
            get_verifycode_btn.setEnabled(false);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The first tick comes after 1 second, then one every second. The runnable only posts
            // a message, which keeps timeSpan and the button on the main thread.
            scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                handler.obtainMessage().sendToTarget();
                }
            }, 1, 1, TimeUnit.SECONDS);
            //发送短信获取验证码
            RequestParams params = new RequestParams();
            String requestId = HkApplication.application.getAppId();
            params.put("requestId", requestId);
            params.put("method", "sendSms");
            params.put("mobile", phone);
            //判断应用程序使用语言
            if (HkApplication.isEn(this)) {
                // Only English adds an explicit language parameter; any other locale sends none.
                params.put("language", "en");
            }
            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
                @Override
                public void setRequestURI(URI requestURI) {
                    LogUtil.i(TAG, "queryVerifycode/setRequestURI", requestURI.toString());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LogUtil.i(TAG, "queryVerifycode/onSuccess", response.toString());
                    // The reply holds either an error string or a result object. An empty error,
                    // or the literal text null, counts as success.
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                        Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // A success with no result object stores an empty code, which register
                        // then treats the same as no code received.
                        String info = result == null ? "" : result.optString("info");
                        mVerifycode = info;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Failure only shows a toast; the countdown keeps running and mVerifycode
                    // keeps any earlier value.
                    Toast.makeText(RegisterActivity.this, R.string.verificationfail,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, R.string.enternumber, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fields are checked in a fixed order and only the first problem gets a toast: phone,
     * password, repeated password, code, then the code match, and last whether the two passwords
     * agree.
     */
    private void register() {
        String phone = register_phone.getText().toString();
        String password = register_password.getText().toString();
        String password_two = register_password_two.getText().toString();
        String verifycode = register_verifycode.getText().toString();
        if (phone.isEmpty()) {
            Toast.makeText(this, R.string.enternumber, Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            Toast.makeText(this, R.string.enterpassword, Toast.LENGTH_SHORT).show();
        } else if (password_two.isEmpty()) {
            Toast.makeText(this, R.string.passwordagain, Toast.LENGTH_SHORT).show();
        } else if (verifycode.isEmpty()) {
            Toast.makeText(this, R.string.verification, Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(mVerifycode) && mVerifycode.equals(verifycode)) {
            if (!password.equals(password_two)) {
                Toast.makeText(this, R.string.nopasswordagain, Toast.LENGTH_SHORT).show();
            } else {
                //开始注册
                RequestParams params = new RequestParams();
                String requestId = HkApplication.application.getAppId();
                params.put("requestId", requestId);
                params.put("method", "register");
                params.put("password", password);
                params.put("mobile", phone);
                params.put("verifycode", verifycode);
                //判断应用程序使用语言
                if (HkApplication.isEn(this)) {
                    params.put("language", "en");
                }
                // onFinish cancels the dialog however the request ends.
                final LoadingDialog loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                // Set before each request. onSuccess and onFailure clear it, and the delayed check
                // in onFinish shows the timeout toast only while it is still set.
                isTimeOut = true;
                HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {
                    @Override
                    public void setRequestURI(URI requestURI) {
                        // 请求参数中含有密码，只记录路径
                        LogUtil.i(TAG, "register/setRequestURI", requestURI.getPath());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        isTimeOut = false;
                        // 返回内容中含有Token，只记录状态码
                        LogUtil.i(TAG, "register/onSuccess", String.valueOf(statusCode));
                        // Same reply shape as sendSms: a top-level error string or a result
                        // object.
                        JSONObject result = response.optJSONObject("result");
                        String error = response.optString("error");
                        if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                            Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
                        } else {
                            // A missing result gives an empty token and a null user list, which
                            // ends in the loginerror toast.
                            String msgToken = result == null ? "" : result.optString("msgToken");
                            JSONArray appUserInfoResults = result == null ? null : result
                                    .optJSONArray("appUserInfoResults");
                            // If the token is present but appUserInfoResults is missing, the token
                            // is still saved, but nothing is broadcast and the screen stays open.
                            if (!TextUtils.isEmpty(msgToken)) {
                                // 保存Token
                                PreferenceUtil.setString(RegisterActivity.this, "key_token",
                                        msgToken);
                                // 解析用户详情
                                if (appUserInfoResults != null) {
                                    // 解析该用户下所有用户信息
                                    GVariable.memberList.clear();
                                    // The member list was cleared just above, so after this loop
                                    // it holds exactly the users from this reply, in reply order.
                                    for (int i = 0; i < appUserInfoResults.length(); i++) {
                                        JSONObject userJSON = appUserInfoResults.optJSONObject(i);
                                        MemberInfo userInfo = new MemberInfo();
                                        userInfo.setMsgToken(userJSON.optString("id"));
                                        userInfo.setId(userJSON.optString("msgToken"));
                                        userInfo.setIsAdmin(userJSON.optString("isAdmin"));
                                        userInfo.setNick(userJSON.optString("nickName"));
                                        userInfo.setAvatar(userJSON.optString("userImg"));
                                        userInfo.setHeight(userJSON.optString("height"));
                                        userInfo.setWeight(userJSON.optString("weight"));
                                        userInfo.setWaistline(userJSON.optString("waistline"));
                                        userInfo.setHipline(userJSON.optString("hipline"));
                                        userInfo.setAge(userJSON.optString("age"));
                                        userInfo.setSignature(userJSON.optString("userSignature"));
                                        userInfo.setSex(userJSON.optString("gender"));
                                        userInfo.setTarget(userJSON.optString("targetWeight"));
                                        userInfo.setDistance(userJSON.optString("distance"));
                                        userInfo.setHeat(userJSON.optString("calorie"));
                                        // Weight history is optional; a user without
                                        // appListWeightResult or its listRecordWeight array gets
                                        // no weight records from this reply.
                                        JSONObject appListWeightResult = userJSON
                                                .optJSONObject("appListWeightResult");
                                        if (appListWeightResult != null) {
                                            // 解析该用户下所有体重信息
                                            JSONArray listRecordWeight = appListWeightResult
                                                    .optJSONArray("listRecordWeight");
                                            if (listRecordWeight != null) {
                                                for (int j = 0; j < listRecordWeight.length(); j++) {
                                                    JSONObject weightJSON = listRecordWeight
                                                            .optJSONObject(j);
                                                    WeightInfo weightInfo = new WeightInfo();
                                                    weightInfo.setId(weightJSON.optString("id"));
                                                    weightInfo.setDate(weightJSON.optString("date"));
                                                    weightInfo.setTime(weightJSON.optString("time"));
                                                    weightInfo.setWeight(weightJSON
                                                            .optString("weight"));
                                                    // 保存体重信息
                                                    userInfo.getWeightInfoList().add(weightInfo);
                                                }
                                            }
                                        }
                                        // 保存用户信息
                                        GVariable.memberList.add(userInfo);
                                        // 管理员用户设为当前成员
                                        if (userInfo.getIsAdmin().equals("true")) {
                                            // Each user whose isAdmin is exactly the text true
                                            // becomes current. With several such users the last
                                            // one wins; with none, currentMember keeps its earlier
                                            // value.
                                            GVariable.currentMember = userInfo;
                                        }
                                    }
                                    // Tells MainActivity to refresh from the rebuilt member list;
                                    // this screen closes right after.
                                    sendBroadcast(new Intent(MainActivity.MAINACTIVITY_UPDATE));
                                    // 登录成功后关闭界面
                                    RegisterActivity.this.finish();
                                }
                            } else {
                                // Reached when the reply gave no error but the token is empty.
                                Toast.makeText(RegisterActivity.this, R.string.loginerror,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        // Clearing the flag keeps the delayed check in onFinish from adding a
                        // timeout toast on top of the failure toast.
                        isTimeOut = false;
                        if (RegisterActivity.this != null) {
                            Toast.makeText(RegisterActivity.this, R.string.registrationfailed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs after onSuccess or onFailure. Example: the reply arrives and onSuccess
                    // clears isTimeOut, so 2000 ms later the runnable finds it false and shows
                    // nothing. The timeout toast appears only if the request ended without either
                    // callback clearing the flag.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (this != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                        //两秒后仍未收到服务器响应时，提示网络超时
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isTimeOut && RegisterActivity.this != null) {
                                    Toast.makeText(RegisterActivity.this, R.string.networktimeout,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    }
                });
            }
        } else {
            Toast.makeText(this, R.string.noVerification, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Declared last but set up with the other fields; only the register callbacks read and clear
     * it.
     */
    private boolean isTimeOut = true;
}
