/*
 * Lets a logged-in user change their account password on the server. onCreate binds the two
 * password fields and the back and submit buttons to onClick, and a submit tap goes to
 * modifyPassword. That method reads the saved token from preferences, checks that the token and
 * both fields are non-empty, then posts a passwordSubmit request through HttpUtil. The anonymous
 * JSON handler shows either the server's error text or its result info, and closes the screen only
 * when no error came back. isLoading and isLoadOver are flags that the request method and its
 * handler both write.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "ModifyPasswordActivity";
    /**服务器端数据是否加载完毕**/
    private boolean isLoadOver = false;
    /** 正在加载数据**/
    private boolean isLoading = false;

    private ComListViewFooter mComListViewFooter;

    private EditText old_password;
    private EditText new_password;
    private Button submit_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.modify_password_activity);

        initAliIcon();
        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        submit_button = (Button) findViewById(R.id.submit_button);
        submit_button.setOnClickListener(this);

        mComListViewFooter = new ComListViewFooter(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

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

        case R.id.submit_button:
            modifyPassword();
            break;

        default:
            break;
        }
    }

    /**
     * The checks run in a fixed order (token, old password, new password). Each failed check shows
     * its own toast and returns before any request is built, so one tap gives at most one message.
     */
    private void modifyPassword() {

        isLoading = true;
        String msgToken = PreferenceUtil.getString(this, "key_token", "");

        if (TextUtils.isEmpty(msgToken)) {
            Toast.makeText(this, R.string.pleaselogin,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String oldPwd = old_password.getText().toString();
        String newPwd = new_password.getText().toString();
        if (oldPwd.isEmpty()) {
            Toast.makeText(this, R.string.innitialpassword,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (newPwd.isEmpty()) {
            Toast.makeText(this, R.string.newpassword,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // requestId is the application's app id, and msgToken is the stored login token that the
        // checks above required to be non-empty.
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("msgToken", msgToken);
        params.put("method", "passwordSubmit");
        params.put("origPwd", oldPwd);
        params.put("newPwd", newPwd);
        // Only English is sent explicitly. For any other language the key is left out of the
        // request.
        if (HkApplication.isEn(this)) {
            params.put("language", "en");
        }
        HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {

            @Override
            public void setRequestURI(URI requestURI) {
                // the token and passwords go in the body; a query, if any, is not logged
                String uri = requestURI.toString();
                // indexOf gives -1 when there is no '?', and then the whole URI is logged; for
                // example a/b?x=1 is logged as a/b.
                int query = uri.indexOf('?');
                LogUtil.i(TAG, "modifyPassword/setRequestURI", query >= 0 ? uri.substring(0, query) : uri);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.i(TAG, "modifyPassword/onSuccess", response.toString());
                isLoading = false;
                // When result is absent, optJSONObject gives null, and the info lookup below turns
                // that into an empty string.
                JSONObject result = response.optJSONObject("result");
                String error = response.optString("error");
                // An absent key gives an empty string from optString, and a JSON null gives the
                // text null. Both count as no error, so only real error text takes this branch.
                if (!TextUtils.isEmpty(error)
                        && !error.equals("null")) {// 服务器返回错误信息
                    Toast.makeText(ModifyPasswordActivity.this, error, Toast.LENGTH_LONG).show();
                    isLoadOver = true;// 服务器端数据加载完毕
                    return;
                } else {

                    // On the success path the info text is shown (possibly empty) and the activity
                    // finishes, returning to the previous screen.
                    String info = result == null ? "" : result.optString("info");
                    Toast.makeText(ModifyPasswordActivity.this, info, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            // Called for transport or HTTP failures. It shows one generic message and leaves the
            // screen open with the typed values still in the fields for another attempt.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                
                if (ModifyPasswordActivity.this != null){
                    Toast.makeText(ModifyPasswordActivity.this, R.string.chanegpassword, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
