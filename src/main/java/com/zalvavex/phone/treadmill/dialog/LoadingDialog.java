/*
 * Shows a non-interactive message view, defaulting to the R.string.loding text, and tracks its own
 * showing flag. show() reaches the framework only while the flag is clear, so repeated show calls
 * don't stack; dismiss and cancel clear the flag.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class LoadingDialog extends Dialog {
	private String mContent;
	/**
	 * Own flag, returned by isShowing instead of the framework's window state.
	 */
	private boolean isShowing = false;

	public LoadingDialog(Context context) {
		super(context, R.style.MyDialog2);
		mContent = context.getString(R.string.loding);
	}

	public LoadingDialog(Context context, String mContent) {
		super(context, R.style.MyDialog2);
		this.mContent = mContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.loading_dialog, null);
		TextView contentText = (TextView) view.findViewById(R.id.loading_context);
		contentText.setText(mContent);
		setContentView(view);
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void cancel() {
		// Exceptions from the framework cancel are swallowed, and in that case the flag stays set.
		try {
			super.cancel();
			isShowing = false;
		} catch (Exception e) {

		}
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
			Log.i("TAG", "show");
			isShowing = true;
		}
	}

}
