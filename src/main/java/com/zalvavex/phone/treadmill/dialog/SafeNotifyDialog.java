/*
 * Shows a safety notice passed in as text and reports the user's choice through OptListener.
 * Unlike FaultDialog it stays cancelable, so Back closes it without calling either listener
 * method.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

/**
 * The safety notice before the first run: OK or cancel, each handed to the listener.
 */
public class SafeNotifyDialog extends Dialog implements View.OnClickListener {
	private String mContent;
	private OptListener mOptListener;

	public SafeNotifyDialog(Activity context, String content, OptListener optListener) {
		super(context, R.style.MyDialog2);
		mContent = content;
		mOptListener = optListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_notify_dialog);
		((TextView) findViewById(R.id.text_content)).setText(mContent);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click that is not OK counts as cancel, so any other button wired to this listener
		// would report cancel.
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			mOptListener.ok();
		} else {
			mOptListener.cancel();
		}
	}

	public interface OptListener {
		void ok();

		void cancel();
	}
}
