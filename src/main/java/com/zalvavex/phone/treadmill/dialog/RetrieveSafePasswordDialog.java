/*
 * Displays the stored safe-lock password appended to a localized prefix, with a single OK button
 * that only closes the dialog. The password is read from preferences under key_safe_lock_pwd when
 * the view is built.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

public class RetrieveSafePasswordDialog extends Dialog implements
		View.OnClickListener {

	private Context mContext;
	private Activity mActivity;
	private TextView btn_ok;

	public RetrieveSafePasswordDialog(Activity context) {
		super(context, R.style.MyDialog2);
		this.mActivity = context;
		// Both fields hold the same Activity.
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.retrieve_safe_password_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		// Defaults to an empty string when nothing is stored, so the text then shows only the
		// prefix.
		String oldpwd = PreferenceUtil.getString(mActivity, "key_safe_lock_pwd", "");
		TextView text_content = (TextView) findViewById(R.id.text_content);
		text_content.setText(mContext.getResources().getString(R.string.yousecurity)+oldpwd);

		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			dismiss();
			break;

		default:
			break;
		}
	}

}
