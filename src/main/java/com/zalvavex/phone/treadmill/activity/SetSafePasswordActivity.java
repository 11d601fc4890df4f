/*
 * Lets the user set a safe-lock password by typing it twice. On submit, the two entries must match
 * and be at least four characters long. If so, the lock flag and the password are saved to
 * preferences and the activity finishes with RESULT_OK; otherwise a toast names the problem.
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
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;

public class SetSafePasswordActivity extends Activity implements View.OnClickListener{

	protected static final String TAG = "SafePasswordActivity";
	
	private ComListViewFooter mComListViewFooter;
	
	private EditText old_password;
	
	private EditText new_password;
	
	private Button submit_button;
	
	private boolean isLoadOver = false;

	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.set_safe_password_activity);
		initAliIcon();
		old_password = (EditText)findViewById(R.id.old_password);
		new_password = (EditText)findViewById(R.id.new_password);
		submit_button = (Button)findViewById(R.id.submit_button);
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
			String pwd = old_password.getText().toString();
			String pwd2 = new_password.getText().toString();
			// Equality is checked before length. So "123"/"124" shows the mismatch toast,
			// "123"/"123" shows the four-character toast, and only matching pairs of four or more
			// characters, such as "1234"/"1234", are saved.
			if(pwd.equals(pwd2)){
				if(pwd2.length() < 4){
					Toast.makeText(this, R.string.fourpassword, Toast.LENGTH_SHORT).show();
				}else{
					// SettingActivity reads both keys: is_safe_lock sets its switch state, and
					// key_safe_lock_pwd decides whether the switch accepts touches.
					PreferenceUtil.setBoolean(this, "is_safe_lock", true);
					PreferenceUtil.setString(this, "key_safe_lock_pwd", pwd2);
					// RESULT_OK only reaches callers that used startActivityForResult, such as
					// SettingActivity's safe-lock touch handler. Callers using startActivity never
					// see it.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}else{
				Toast.makeText(this, R.string.passwordnomatch, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	
}
