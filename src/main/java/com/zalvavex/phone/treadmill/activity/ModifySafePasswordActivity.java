/*
 * Changes the local safe-lock password kept in preferences, with no server call. onCreate wires
 * the back, submit and retrieve buttons to onClick. On submit, onClick compares the typed old
 * password with the stored key_safe_lock_pwd value. If they match and the new one has at least
 * four characters, it overwrites the stored value and closes; otherwise a toast explains why
 * nothing changed. The retrieve button opens RetrieveSafePasswordDialog instead.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.RetrieveSafePasswordDialog;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;

public class ModifySafePasswordActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "SafePasswordActivity";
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
        setContentView(R.layout.modify_safe_password_activity);

        initAliIcon();
        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        submit_button = (Button) findViewById(R.id.submit_button);
        submit_button.setOnClickListener(this);
        TextView button_retrieve_pwd = (TextView) findViewById(R.id.button_retrieve_pwd);
        button_retrieve_pwd.setOnClickListener(this);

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
            String pwd = old_password.getText().toString();
            String pwd2 = new_password.getText().toString();
            String oldpwd = PreferenceUtil.getString(this, "key_safe_lock_pwd", "");
            // The comparison is exact and case-sensitive, against whatever the preference
            // currently holds.
            if (pwd.equals(oldpwd)) {
                // Length counts characters, so 123 is rejected and 1234 is accepted. The break
                // leaves the switch with the screen still open and nothing saved.
                if (pwd2.length() < 4) {
                    Toast.makeText(this, R.string.fourpassword, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The new value replaces the old one in place, so the next check against
                // key_safe_lock_pwd uses it.
                PreferenceUtil.setString(this, "key_safe_lock_pwd", pwd2);
                Toast.makeText(this, R.string.modifypassword, Toast.LENGTH_SHORT).show();
                finish();
            } else {

                Toast.makeText(this, R.string.passwordnotcorrect, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.button_retrieve_pwd:
            // Shows the retrieval dialog over this screen without finishing the activity.
            RetrieveSafePasswordDialog dialog = new RetrieveSafePasswordDialog(this);
            dialog.show();
            break;

        default:
            break;
        }
    }
}
