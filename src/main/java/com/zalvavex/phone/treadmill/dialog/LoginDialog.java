package com.zalvavex.phone.treadmill.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.phone.treadmill.R;

/**
 * Same guard as the loading dialog: show() only reaches the framework while the flag is clear, and
 * cancel() or dismiss() clears it.
 */
public class LoginDialog extends Dialog {
	private boolean isShowing = false;

	public LoginDialog(Context context) {
		super(context, R.style.MyDialog2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.login_dialog, null);
		setContentView(view);
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void cancel() {
		super.cancel();
		isShowing = false;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isShowing = false;
	}

	@Override
	public void show() {
		if (!isShowing) {
			super.show();
			isShowing = true;
		}
	}

}
