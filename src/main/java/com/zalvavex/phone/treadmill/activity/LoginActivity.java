/*
 * Runs the sign-in screen. It fills the account fields from stored preferences and may sign in by
 * itself; otherwise it sends either a phone and password login, or, after a QQ, WeChat or Sina
 * Weibo authorization, a register call that carries the platform profile. Both requests go to the
 * same address. A successful reply with a token and a member list replaces the shared member list,
 * makes the admin member current, broadcasts an update and opens MainActivity. loginHandler shows
 * and hides a progress dialog and arms a 12-second timeout, which the end of every request
 * cancels.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.ThreadLogin;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoginDialog;
import com.zalvavex.phone.treadmill.handler.LoginHandler;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "LoginActivity";
    private ImageView qq_login_button, weixin_login_button, sina_login_button;
    private Button login_btn;
    private TextView forgetpass_text, register_text;
    private EditText login_telephone, login_password;
    private LoginDialog mLoginDialog;
    private ComListViewFooter mComListViewFooter;
    private boolean isLoadOver = false;
    private boolean isLoading = false;
    private LoginHandler qqHandler, wxHandler, xlHandler;
    /** 三方授权回调 **/
    private PlatformActionListener authListener = new PlatformActionListener() {

        // An authorization error closes the progress dialog and drops the queued timeout, so no
        // timeout toast appears later.
        @Override
        public void onError(Platform plat, int arg1, Throwable arg2) {
            loginHandler.sendEmptyMessage(2);
            loginHandler.removeMessages(3);
        }

        @Override
        public void onComplete(Platform plat, int arg1, HashMap<String, Object> arg2) {
            // Maps the platform name to the server's platform code by substring. A platform that
            // matches none of the three leaves platformName null, which takes the error branch
            // below.
            ThreadLogin threadlogin = new ThreadLogin();
            String platformName = null;
            // Sina Weibo sets no gender, so its request carries whatever ThreadLogin holds by
            // default.
            if (plat.getName().contains("SinaWeibo")) {
                platformName = "SINA";
            }
            if (plat.getName().contains("QQ")) {
                platformName = "QQ";
                // QQ gender counts as male only when the stored value contains "m"; null, an empty
                // string or any other value gets the female marker.
                if (plat.getDb().getUserGender() != null && plat.getDb().getUserGender().contains("m")) {
                    threadlogin.setSex("男");
                } else {
                    threadlogin.setSex("女");
                }
            }
            if (plat.getName().contains("Wechat")) {
                platformName = "WEIXIN";
                // WeChat uses the same rule, but tests with isEmpty, so null and "" both fall to
                // the female marker.
                if (!TextUtils.isEmpty(plat.getDb().getUserGender()) && plat.getDb().getUserGender().contains("m")) {
                    threadlogin.setSex("男");
                } else {
                    threadlogin.setSex("女");
                }
            }

            // An unknown platform closes the dialog and cancels the timeout, just like an error or
            // a cancel.
            if (TextUtils.isEmpty(platformName)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.threaderror), Toast.LENGTH_SHORT)
                        .show();
                loginHandler.sendEmptyMessage(2);
                loginHandler.removeMessages(3);
            } else {
                threadlogin.setPlatformName(platformName);
                threadlogin.setId(plat.getDb().getUserId());
                threadlogin.setName(plat.getDb().getUserName());
                threadlogin.setAvter(plat.getDb().getUserIcon());
                // The profile goes through handler instead of a direct call to thirdLogin, so the
                // request starts on the thread that created handler: the main thread, where the
                // Activity's fields are initialised.
                Message message = handler.obtainMessage();
                message.obj = threadlogin;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            // Cancelling the platform's authorization ends the wait the same way an error does.
            loginHandler.sendEmptyMessage(2);
            loginHandler.removeMessages(3);
        }

    };
    /** 三方登录 **/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handler");
            // Only onComplete posts to this handler, and always with a ThreadLogin in obj, so the
            // cast relies on that.
            ThreadLogin threadLogin = (ThreadLogin) msg.obj;
            thirdLogin(threadLogin);
        }

    };
    /** 登录对话框及超时处理 **/
    private Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message codes: 1 shows the dialog, 2 hides it, 3 is the timeout that hides it with a
            // toast, and 4 hides it with an info-failure toast.
            switch (msg.what) {
            // The isShowing checks make repeated 1 or 2 messages harmless, for example a second
            // click while the dialog is already up.
            case 1:
                if (!mLoginDialog.isShowing())
                    mLoginDialog.show();
                break;
            case 2:
                if (mLoginDialog.isShowing())
                    mLoginDialog.cancel();
                break;
            // Code 3 is queued 12000 ms after each request starts, and fires only if onFinish or
            // an auth callback has not removed it first.
            case 3:
                Toast.makeText(LoginActivity.this, R.string.loginouttime, Toast.LENGTH_SHORT).show();
                if (mLoginDialog.isShowing())
                    mLoginDialog.cancel();
                break;
            case 4:
                if (mLoginDialog.isShowing())
                    mLoginDialog.cancel();
                Toast.makeText(LoginActivity.this, R.string.infonationfail, Toast.LENGTH_SHORT).show();
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Registers this screen in the shared activity list; onDestroy removes it again.
        GVariable.activityList.add(this);
        System.gc();
        setContentView(R.layout.activity_login);
        login_telephone = (EditText) findViewById(R.id.login_telephone);
        login_password = (EditText) findViewById(R.id.login_password);
        login_btn = (Button) findViewById(R.id.login_btn);
        forgetpass_text = (TextView) findViewById(R.id.forgetpass_text);
        register_text = (TextView) findViewById(R.id.register_text);
        qq_login_button = (ImageView) findViewById(R.id.qq_login_button);
        weixin_login_button = (ImageView) findViewById(R.id.weixin_login_button);
        sina_login_button = (ImageView) findViewById(R.id.sina_login_button);
        mComListViewFooter = new ComListViewFooter(this);
        login_btn.setOnClickListener(this);
        forgetpass_text.setOnClickListener(this);
        register_text.setOnClickListener(this);
        qq_login_button.setOnClickListener(this);
        weixin_login_button.setOnClickListener(this);
        sina_login_button.setOnClickListener(this);
        // initView can call login(), which only posts messages to loginHandler. Those are handled
        // after onCreate returns, by which time mLoginDialog below has been assigned; touching the
        // dialog directly inside initView would find it null.
        initView();
        // Set up before any platform button can be clicked, and paired with stopSDK in onDestroy.
        ShareSDK.initSDK(this); // 初始化
        mLoginDialog = new LoginDialog(this);
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(this); // 使用完毕之后记得调用stopSDK方法
        GVariable.activityList.remove(this);
        super.onDestroy();
    }

    private void initView() {
        // Both values default to an empty string when nothing was saved.
        String account = PreferenceUtil.getString(LoginActivity.this, "user_account", "");
        String password = PreferenceUtil.getString(LoginActivity.this, "user_password", "");
        login_telephone.setText(account);
        boolean remPassword = PreferenceUtil.getBoolean(LoginActivity.this, "is_remember_password",
                false);
        // The password field is filled only while the remember flag is set, even though a stored
        // password is read in every case.
        if (remPassword) {
            login_password.setText(password);
        }
        boolean isLoginAto = PreferenceUtil.getBoolean(LoginActivity.this, "is_auto_login", false);
        // Auto login needs the flag plus a saved account and password. login() saves "" as the
        // password unless remember was on, so auto login only happens after a remembered login.
        // For example, remember off with auto on leaves the stored password empty, and this check
        // fails.
        if (isLoginAto && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            login();
        }
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built on each click and handed only to the per-platform LoginHandler
        // instances; the progress dialog actually shown is mLoginDialog.
        LoginDialog loginDialog = new LoginDialog(this);
        switch (v.getId()) {
        case R.id.login_btn:
            login();
            break;
        // Password recovery keeps this screen on the back stack, while registration below finishes
        // it.
        case R.id.forgetpass_text:
            Intent intent = new Intent(this, RetrievePasswordActivity.class);
            startActivity(intent);
            break;
        case R.id.register_text:
            Intent intent2 = new Intent(this, RegisterActivity.class);
            startActivity(intent2);
            finish();
            break;
        case R.id.weixin_login_button: // 微信
            Log.i(TAG, "weixin");
            wxHandler = new LoginHandler(this, loginDialog);
            Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
            // Shows the dialog at once and arms the 12-second timeout before authorization starts,
            // so a stalled platform still ends with the timeout toast.
            loginHandler.sendEmptyMessage(1);
            loginHandler.sendEmptyMessageDelayed(3, 12000L);
            weixin.setPlatformActionListener(authListener);
            weixin.removeAccount(true); // 移除授权状态和本地缓存，下次授权会重新授权
            ShareSDK.removeCookieOnAuthorize(true);
            weixin.authorize(); // 授权，获取用户信息
            weixin.showUser(null); // 授权并获取用户信息
            Log.i(TAG, "weixinOver");
            break;
        case R.id.qq_login_button: // qq
            qqHandler = new LoginHandler(this, loginDialog);
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            loginHandler.sendEmptyMessage(1);
            loginHandler.sendEmptyMessageDelayed(3, 12000L);
            qq.setPlatformActionListener(authListener);
            qq.removeAccount(true); // 移除授权状态和本地缓存，下次授权会重新授权
            ShareSDK.removeCookieOnAuthorize(true);
            qq.authorize(); // 授权，获取用户信息
            qq.showUser(null); // 授权并获取用户信息
            break;
        case R.id.sina_login_button: // 新浪微博
            // Same dialog and timeout set-up as the other platforms, done before the platform
            // handler is created.
            loginHandler.sendEmptyMessage(1);
            loginHandler.sendEmptyMessageDelayed(3, 12000L);
            xlHandler = new LoginHandler(this, loginDialog);
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.setPlatformActionListener(authListener);
            weibo.removeAccount(true); // 移除授权状态和本地缓存，下次授权会重新授权
            ShareSDK.removeCookieOnAuthorize(true);
            weibo.authorize(); // 授权，获取用户信息
            weibo.showUser(null); // 授权并获取用户信息
            break;
        default:
            break;
        }
    }

    /**
     * Validates the two fields, saves the account, posts the login request and, on success,
     * rebuilds the shared member list and moves to MainActivity. The dialog and timeout are
     * cleared in onFinish whatever the outcome.
     */
    @SuppressWarnings("deprecation")
    private void login() {
        isLoading = true;
        String phone = login_telephone.getText().toString();
        String password = login_password.getText().toString();
        // The phone is checked before the password, so with both empty only the number prompt
        // shows and nothing is sent.
        if (phone.isEmpty()) {
            Toast.makeText(this, R.string.enternumber, Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            Toast.makeText(this, R.string.enterpassword, Toast.LENGTH_SHORT).show();
        } else {
            // Dialog and timeout start only once input passes, so an empty field never leaves the
            // dialog hanging.
            loginHandler.sendEmptyMessage(1);
            loginHandler.sendEmptyMessageDelayed(3, 12000L);
            // The account is always saved. The password is saved as typed only when remember is
            // on; otherwise "" is stored, which also clears any password kept from before.
            PreferenceUtil.setString(LoginActivity.this, "user_account", phone);
            PreferenceUtil.setString(LoginActivity.this, "user_password",
                    PreferenceUtil.getBoolean(LoginActivity.this, "is_remember_password", false) ? password : "");
            RequestParams params = new RequestParams();
            // The app id from the application object is sent as requestId on every request.
            final String requestId = HkApplication.application.getAppId();
            params.put("requestId", requestId);
            params.put("method", "login");
            params.put("password", password);
            params.put("username", phone);
            // The language parameter is added only for English; in every other case it is left
            // out.
            if (HkApplication.isEn(this)) {
                params.put("language", "en"); // 英文状态
            }
            HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {

                @Override
                public void setRequestURI(URI requestURI) {
                    // 请求参数中含有密码，只记录路径
                    LogUtil.i(TAG, "login/setRequestURI", String.valueOf(requestURI.getPath()));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LogUtil.i(TAG, "login/onSuccess", response.toString());
                    isLoading = false;
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    // An absent error and the literal text "null" both count as success, since
                    // optString can return "null" when the server sends a JSON null.
                    if (TextUtils.isEmpty(error) || error.equals("null")) {
                        // A missing result object becomes an empty token, which takes the
                        // loginerror branch below.
                        String msgToken = result == null ? "" : result.optString("msgToken");
                        JSONArray appUserInfoResults = result == null ? null : result.optJSONArray("appUserInfoResults");
                        // With a token but no member array, the token is saved and nothing else
                        // happens: the screen stays, and onFinish just closes the dialog.
                        if (!TextUtils.isEmpty(msgToken)) {
                            PreferenceUtil.setString(LoginActivity.this, "key_token", msgToken);
                            if (appUserInfoResults != null) {
                                // Cleared before filling, so members from an earlier login never
                                // mix with this reply.
                                GVariable.memberList.clear();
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
                                    // Each member's weight history is optional; a missing object
                                    // or array leaves the member's weight list as it was built.
                                    JSONObject appListWeightResult = userJSON.optJSONObject("appListWeightResult");
                                    if (appListWeightResult != null) {
                                        JSONArray listRecordWeight = appListWeightResult
                                                .optJSONArray("listRecordWeight");
                                        if (listRecordWeight != null) {
                                            for (int j = 0; j < listRecordWeight.length(); j++) {
                                                JSONObject weightJSON = listRecordWeight.optJSONObject(j);
                                                WeightInfo weightInfo = new WeightInfo();
                                                weightInfo.setId(weightJSON.optString("id"));
                                                weightInfo.setDate(weightJSON.optString("date"));
                                                weightInfo.setTime(weightJSON.optString("time"));
                                                weightInfo.setWeight(weightJSON.optString("weight"));
                                                userInfo.getWeightInfoList().add(weightInfo);
                                            }
                                        }
                                    }
                                    GVariable.memberList.add(userInfo);
                                    // The last member marked admin becomes current. If none is
                                    // marked, currentMember keeps whatever it held before this
                                    // login.
                                    if (userInfo.getIsAdmin().equals("true")) {
                                        GVariable.currentMember = userInfo;
                                    }
                                }

                                // The update broadcast goes out after the list is rebuilt, so
                                // receivers read the new members.
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(MainActivity.MAINACTIVITY_UPDATE);
                                sendBroadcast(intentBroadcast);

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                Toast.makeText(LoginActivity.this, R.string.login_titlesuccess, Toast.LENGTH_SHORT)
                                        .show();
                                // Finishing takes the login screen off the back stack, so back
                                // from MainActivity does not return here.
                                finish();
                            }
                        } else {
                            // A success reply without a token shows the generic login error
                            // instead of the server text.
                            Toast.makeText(LoginActivity.this, R.string.loginerror, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The server's error text is shown exactly as received.
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                        isLoadOver = true;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (LoginActivity.this != null) {
                        Toast.makeText(LoginActivity.this, R.string.loginfail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish follows both success and failure, so the dialog always closes and
                    // the pending timeout is removed here.
                    super.onFinish();
                    loginHandler.sendEmptyMessage(2);
                    loginHandler.removeMessages(3);
                }
            });

        }
    }

    @SuppressWarnings("deprecation")
    private void thirdLogin(ThreadLogin threadLogin) {
        isLoading = true;
        RequestParams params = new RequestParams();
        final String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        // The platform user id becomes the username, and platForm tells the server which platform
        // it came from.
        params.put("method", "register");
        params.put("username", threadLogin.getId());
        params.put("nickName", threadLogin.getName());
        params.put("gender", threadLogin.getSex());
        params.put("userImg", threadLogin.getAvter().replace("："/* 中文符号 */, ":")/* 英文符号 */);
        params.put("platForm", threadLogin.getPlatformName());
        if (HkApplication.isEn(this)) {
            params.put("language", "en"); // 英文状态
        }
        // Sent as GET, unlike the POST of the password login, so all parameters travel in the
        // query string.
        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

            @Override
            public void setRequestURI(URI requestURI) {
                // The full URI is logged here, query parameters included, whereas the password
                // login logs only the path.
                LogUtil.i(TAG, "thirdLogin/setRequestURI", requestURI.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.i(TAG, "thirdLogin/onSuccess", response.toString());
                isLoading = false;
                JSONObject result = response.optJSONObject("result");
                String error = response.optString("error");
                // Same success rule as login(): an empty error or the literal "null".
                if (TextUtils.isEmpty(error) || error.equals("null")) {
                    String msgToken = result == null ? "" : result.optString("msgToken");
                    JSONArray appUserInfoResults = result == null ? null : result.optJSONArray("appUserInfoResults");
                    // Without a token the user stays on this screen and sees the generic login
                    // error.
                    if (!TextUtils.isEmpty(msgToken)) {
                        PreferenceUtil.setString(LoginActivity.this, "key_token", msgToken);
                        if (appUserInfoResults != null) {
                            // The shared member list is replaced, never appended to, on each
                            // successful third-party login.
                            GVariable.memberList.clear();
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
                                JSONObject appListWeightResult = userJSON.optJSONObject("appListWeightResult");
                                if (appListWeightResult != null) {
                                    JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");
                                    if (listRecordWeight != null) {
                                        for (int j = 0; j < listRecordWeight.length(); j++) {
                                            JSONObject weightJSON = listRecordWeight.optJSONObject(j);
                                            WeightInfo weightInfo = new WeightInfo();
                                            weightInfo.setId(weightJSON.optString("id"));
                                            weightInfo.setDate(weightJSON.optString("date"));
                                            weightInfo.setTime(weightJSON.optString("time"));
                                            weightInfo.setWeight(weightJSON.optString("weight"));
                                            userInfo.getWeightInfoList().add(weightInfo);
                                        }
                                    }
                                }
                                GVariable.memberList.add(userInfo);
                                // The admin member becomes current; if there is none, the previous
                                // currentMember stays.
                                if (userInfo.getIsAdmin().equals("true")) {
                                    GVariable.currentMember = userInfo;
                                }
                            }

                            // Broadcast first, then MainActivity opens and this screen finishes,
                            // as in the password path.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(MainActivity.MAINACTIVITY_UPDATE);
                            sendBroadcast(intentBroadcast);

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            Toast.makeText(LoginActivity.this, R.string.login_titlesuccess, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.loginerror, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Server error text is shown as-is. The screen stays open so the user can try
                    // another way to sign in.
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    isLoadOver = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (LoginActivity.this != null) {
                    Toast.makeText(LoginActivity.this, R.string.loginfail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closing the dialog and removing code 3 here keeps the timeout toast from showing
                // after a reply has already arrived.
                loginHandler.sendEmptyMessage(2);
                loginHandler.removeMessages(3);
            }
        });
    }
}
