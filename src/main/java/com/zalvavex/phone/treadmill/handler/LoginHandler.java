/*
 * Maps message codes onto the login dialog. Code 1 shows it, 2 cancels it, 3 shows the
 * loginouttime toast and then cancels it, and 4 cancels it and then shows the infonationfail
 * toast. Any other code is ignored, and all work runs on the thread of the handler's Looper.
 */
package com.zalvavex.phone.treadmill.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.dialog.LoginDialog;

public class LoginHandler extends Handler {
	private Context mContext;
	private LoginDialog mLoginDialog;

	public LoginHandler(Context context, LoginDialog mLoginDialog) {
		this.mContext = context;
		this.mLoginDialog = mLoginDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// 显示登陆窗口
		case  1:
			// The isShowing checks make repeated messages harmless; for example, a second code 1
			// while the dialog is up does nothing.
			if (!mLoginDialog.isShowing()) {
				mLoginDialog.show();
			}
			break;
		// 隐藏登陆窗口
		case 2:
			if (mLoginDialog.isShowing()) {
				mLoginDialog.cancel();
			}
			break;
		case 3:
			Toast.makeText(mContext,
					mContext.getString(R.string.loginouttime),
					Toast.LENGTH_SHORT).show();
			if (mLoginDialog.isShowing()) {
				mLoginDialog.cancel();
			}
			break;
		case 4:
			if (mLoginDialog.isShowing()) {
				mLoginDialog.cancel();
			}
			Toast.makeText(mContext,
					mContext.getString(R.string.infonationfail),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

}
