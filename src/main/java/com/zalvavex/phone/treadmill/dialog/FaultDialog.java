/*
 * Built with a fault code and a ClickListener. onCreate formats the message, wires the OK button
 * and raises the shared flag; onClick dismisses the dialog and then calls the listener.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.config.GVariable;

/**
 * Tells of a treadmill fault. Only its OK closes it; GVariable.isFaultDialog holds while it shows.
 */
public class FaultDialog extends Dialog implements View.OnClickListener {
	private int mFaultCode;
	private ClickListener mClickListener;

	public FaultDialog(Context context, int faultCode, ClickListener clickListener) {
		super(context, R.style.MyDialog2);
		mFaultCode = faultCode;
		mClickListener = clickListener;
		// Back and taps outside do nothing, so OK is the only way the user can close it.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_dialog);
		TextView text_content = (TextView) findViewById(R.id.text_content);
		// The fault code is passed as the format argument of the play_fault string.
		text_content.setText(getContext().getString(R.string.play_fault, mFaultCode));
		findViewById(R.id.btn_ok).setOnClickListener(this);
		GVariable.isFaultDialog = true;
		// The flag is cleared in the dismiss listener rather than in onClick. That way it is
		// cleared however the dialog goes away, including a dismiss() called from other code.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				GVariable.isFaultDialog = false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// mClickListener must be non-null. It is called after dismissal has been requested, so it
		// may open another dialog.
		mClickListener.ok();
	}

	public interface ClickListener {
		void ok();
	}
}
